/*
 * Sends screen views to Google Analytics and toggles dry-run mode to stop or resume sending.
 * setTracker stores one tracker per code and records that code. screenTrack sends a view to every
 * stored tracker and to a tracker built from the global_tracker XML resource, attaching the
 * recorded code as custom dimension 1 on that last hit. All work runs on the Cordova thread pool,
 * and each callback succeeds once the hits are handed to the library.
 */
package tw.net.renneno.hongu.general.plugins;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

import tw.edu.zalraria.elearning.R;

public class Analytics extends HonguPluginBase {

    // setTracker and screenTrack run at once on the thread pool
    private Map<String, Tracker> mTrackers = new ConcurrentHashMap<String, Tracker>();
    GoogleAnalytics analytics;
    /**
     * This is the last code passed to setTracker, and it stays null until setTracker runs.
     */
    private String code;

    public void screenTrack(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        final String viewName = args.getString(0);
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                analytics = GoogleAnalytics.getInstance(cordova.getActivity());
                // Each registered tracker gets a plain view hit without the dimension. For
                // example, after setTracker with codes A and B, one screenTrack sends three hits:
                // to A, to B, and to the default tracker.
                if (mTrackers.size() > 0) {
                    for (String key: mTrackers.keySet()) {
                        Tracker t = mTrackers.get(key);
                        t.setScreenName(viewName);
                        t.send(new HitBuilders.AppViewBuilder().build());
                    }
                }

                // A fresh tracker is built from the resource on every call rather than being
                // cached.
                Tracker t = getDefaultTracker();
                t.setScreenName(viewName);
                HitBuilders.AppViewBuilder builder = new HitBuilders.AppViewBuilder();
                builder.setCustomDimension(1, code);
                t.send(builder.build());

                callbackContext.success();

            }
        });
    }

    public void setTracker(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        final String gaKey = args.getString(0);
        code = args.getString(1);
        // Registering the same code twice replaces the earlier tracker in the map.
        final String key = code;
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                analytics = GoogleAnalytics.getInstance(cordova.getActivity());
                Tracker t = analytics.newTracker(gaKey);
                t.enableExceptionReporting(true);
                mTrackers.put(key, t);
                getDefaultTracker();

                callbackContext.success();
            }
        });
    }

    public void stopSendData(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                analytics = GoogleAnalytics.getInstance(cordova.getActivity());
                // In dry-run mode the library builds hits but does not send them; startSendData
                // switches it back.
                analytics.setDryRun(true);
                callbackContext.success();
            }
        });
    }

    public void startSendData(JSONArray args, final CallbackContext callbackContext) throws JSONException {
         cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                analytics = GoogleAnalytics.getInstance(cordova.getActivity());
                analytics.setDryRun(false);
                callbackContext.success();
            }
        });
    }


    private Tracker getDefaultTracker() {
        analytics = GoogleAnalytics.getInstance(cordova.getActivity());
        return analytics.newTracker(R.xml.global_tracker);
    }
}
