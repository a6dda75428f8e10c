/*
 * Runs the page's plugin actions through HonguApp, which starts HonguActivity under Robolectric
 * and calls each plugin by feature and action name. The tests then check the JSON each action
 * returns, along with the intents, orientation and analytics hits it causes. call() waits for an
 * answer, while send() only runs the action, so send is used where no answer comes back. Analytics
 * hits are read back from the lines Tracker.send logs at INFO under the tag GAv4.
 */
package tw.net.renneno.hongu.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import tw.net.renneno.hongu.general.gcm.GCMService;

/**
 * The page's calls to DeviceManager, APPCaller, Analytics and HonguWebView.
 */
@RunWith(RobolectricTestRunner.class)
public class PagePluginsTest {

    /**
     * getStatus() gives a PluginResult's status as an int, so the expected statuses are held as
     * enum ordinals.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();

    @Test
    public void deviceInfoCarriesThePushTokenOnceRegistered() throws Exception {
        HonguApp app = new HonguApp();
        // The operator name and Wi-Fi connection are set on the shadows before the first call. The
        // SSID is given in quotes, as the system reports it, and the check below expects "campus"
        // without them.
        shadowOf((TelephonyManager) app.activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Chunghwa");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("\"campus\"");
        shadowOf((WifiManager) app.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        JSONObject info = new JSONObject(app.call("DeviceManager", "getDeviceInfo").getMessage());
        assertEquals("Hongu", info.getString("appname"));
        assertEquals("1.0", info.getString("appversion"));
        assertEquals(HonguApp.DEVICE_UID, info.getString("deviceuid"));
        assertEquals(Build.MODEL, info.getString("devicemodel"));
        assertEquals("Chunghwa", info.getString("mobileProvider"));
        assertEquals("campus", info.getString("SSID"));
        // The first call comes before GCMService has a registration id, and the info then has no
        // devicetoken key at all rather than an empty one.
        assertFalse(info.has("devicetoken"));

        // waitFor idles the main looper and sleeps 10 ms a round, for up to 1000 rounds, until
        // getRegId is set; the second call must then carry that id.
        HonguApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return GCMService.getRegId() != null;
            }
        });
        info = new JSONObject(app.call("DeviceManager", "getDeviceInfo").getMessage());
        assertEquals(GCMService.getRegId(), info.getString("devicetoken"));
    }

    @Test
    public void anotherAppIsOpenedByScheme() throws Exception {
        HonguApp app = new HonguApp();
        // The note app is registered as a launcher activity, and the hgcloudnote call is expected
        // to start exactly this component.
        ComponentName note = new ComponentName("tw.net.renneno.hongu.isunnote", "tw.net.renneno.hongu.isunnote.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.activity.getPackageManager()).addActivityIfNotPresent(note);
        shadowOf(app.activity.getPackageManager()).addIntentFilterForActivity(note, launcher);

        // The JSON values come back as string extras, so 3 arrives as "3". Only two extras are
        // expected, which means the boolean and 1.5 are not carried.
        PluginResult result = app.call("APPCaller", "moveToAnotherAPP", "hgcloudnote",
                "{\"user\":\"amy\",\"count\":3,\"teacher\":true,\"score\":1.5}");
        assertEquals(OK, result.getStatus());
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(note, started.getComponent());
        assertEquals("amy", started.getStringExtra("user"));
        assertEquals("3", started.getStringExtra("count"));
        assertEquals(2, started.getExtras().size());

        HonguApp.Answer market = app.send("APPCaller", "moveToAnotherAPP", "market", "{\"id\":\"tw.net.renneno.hongu.isunnote\"}");
        started = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=tw.net.renneno.hongu.isunnote", started.getDataString());
        assertNull(market.result);

        // An unknown scheme fails with a JSON-quoted message, and so does hgwmgeneral; neither
        // starts an activity.
        result = app.call("APPCaller", "moveToAnotherAPP", "mail", "{}");
        assertEquals(ERROR, result.getStatus());
        assertEquals("\"wrong scheme\"", result.getMessage());
        assertEquals(ERROR, app.call("APPCaller", "moveToAnotherAPP", "hgwmgeneral", "{}").getStatus());
        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }

    @Test
    public void launchExtrasComeBackAsStrings() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("course", "A1").putExtra("week", 3);
        HonguApp app = new HonguApp(intent);

        // The launch intent holds a string and an int, and getExtraData returns both as strings,
        // the int 3 as "3".
        JSONObject extras = new JSONObject(app.call("APPCaller", "getExtraData").getMessage());
        assertEquals("A1", extras.get("course"));
        assertEquals("3", extras.get("week"));
        assertEquals(2, extras.length());
    }

    @Test
    public void screensGoToEveryTrackerUnlessPaused() throws Exception {
        HonguApp app = new HonguApp();
        // The page's tracker id and the custom dimension course42 are given here; each screenTrack
        // afterwards logs one hit per tracker.
        assertEquals(OK, app.call("Analytics", "setTracker", "UA-11111111-1", "course42").getStatus());

        // Two hits come per screen. The first is on the page's id and has no cd1. The second is on
        // UA-00000000-1 and carries course42 as cd1. Both have cd=Home from the screen name.
        app.call("Analytics", "screenTrack", "Home");
        List<String> hits = hits();
        assertEquals(2, hits.size());
        assertTrue(hits.get(0), hits.get(0).contains("&cd=Home") && hits.get(0).contains("&tid=UA-11111111-1"));
        assertFalse(hits.get(0), hits.get(0).contains("&cd1="));
        assertTrue(hits.get(1), hits.get(1).contains("&cd=Home") && hits.get(1).contains("&tid=UA-00000000-1")
                && hits.get(1).contains("&cd1=course42"));

        // hits() reads the whole log, so it is cleared here so that only hits made after
        // stopSendData are counted.
        ShadowLog.clear();
        app.call("Analytics", "stopSendData");
        app.call("Analytics", "screenTrack", "Quiz");
        assertEquals(0, hits().size());

        // The log is not cleared again, and the count of 2 holds only because the Quiz screen sent
        // while stopped logged nothing.
        app.call("Analytics", "startSendData");
        app.call("Analytics", "screenTrack", "Quiz");
        assertEquals(2, hits().size());
    }

    /**
     * Keeps only INFO messages under GAv4, which are the lines Tracker.send writes; error lines
     * under the same tag, such as a tracker configuration error, are left out.
     */
    private static List<String> hits() {
        List<String> hits = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
            if (item.type == Log.INFO) {
                hits.add(item.msg);
            }
        }
        return hits;
    }

    @Test
    public void orientationFollowsThePage() throws Exception {
        HonguApp app = new HonguApp();
        // setOrientation with no argument answers OK and leaves the requested orientation as it
        // was.
        int before = app.activity.getRequestedOrientation();
        assertEquals(OK, app.call("HonguWebView", "setOrientation").getStatus());
        assertEquals(before, app.activity.getRequestedOrientation());

        // landscape maps to SENSOR_LANDSCAPE and upright to SENSOR_PORTRAIT, so the screen can
        // still turn between the two sides of each.
        app.call("HonguWebView", "setOrientation", "landscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, app.activity.getRequestedOrientation());
        app.call("HonguWebView", "setOrientation", "upright");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, app.activity.getRequestedOrientation());
    }
}
