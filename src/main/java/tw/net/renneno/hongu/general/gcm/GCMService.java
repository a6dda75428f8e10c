/*
 * Registers the device for Google Cloud Messaging on a background thread and stores the returned
 * registration id in the "Preference" shared preferences, where getRegId reads it back. Both paths
 * reach the preferences through HonguActivity.getInstance(), so they need the activity to have
 * been created first.
 */
package tw.net.renneno.hongu.general.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import tw.edu.zalraria.elearning.R;
import tw.net.renneno.hongu.general.HonguActivity;

/**
 * Registers the device for push messages and keeps its registration id.
 */
public class GCMService {

    private static final String TAG = "GCMService";
    private static final String PROPERTY_REG_ID = "registration_id";

    private static SharedPreferences getPreferences() {
        return HonguActivity.getInstance().getSharedPreferences("Preference", Context.MODE_PRIVATE);
    }

    /**
     * @return the stored registration id, null while there is none
     */
    public static String getRegId() {
        // Before any registration has succeeded the key is absent, so the default null is
        // returned.
        return getPreferences().getString(PROPERTY_REG_ID, null);
    }

    /**
     * Registers in the background and stores the registration id.
     */
    public static void registerGCM() {
        final Context context = HonguActivity.getInstance().getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                    // register blocks on the network, which is why it runs on a new thread; on
                    // IOException nothing is written and any earlier id stays stored.
                    String regId = gcm.register(context.getString(R.string.gcm_sender_id));
                    getPreferences().edit().putString(PROPERTY_REG_ID, regId).apply();
                    Log.i(TAG, "registered: " + regId);
                } catch (IOException e) {
                    Log.e(TAG, "register error: " + e.getMessage());
                }
            }
        }).start();
    }
}
