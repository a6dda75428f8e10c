/*
 * Starts the app under Robolectric and checks its launch state. The launch page must load and
 * cordova.js must be present. Every plugin in config.xml must load through Cordova's plugin
 * manager. The device uid must be stored and the static instance set. An action with no matching
 * public method must be refused.
 */
package tw.net.renneno.hongu.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.apache.cordova.ConfigXmlParser;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class HonguActivityTest {

    @Test
    public void startShowsThePageWithEveryPlugin() throws Exception {
        HonguApp app = new HonguApp();

        assertEquals("file:///android_asset/www/index.html", shadowOf(app.webView()).getLastLoadedUrl());
        InputStream cordovaJs = app.activity.getAssets().open("www/cordova.js");
        // Only checks that the bundled cordova.js exists and starts with a nonzero byte.
        assertTrue(cordovaJs.read() > 0);
        cordovaJs.close();

        ConfigXmlParser config = new ConfigXmlParser();
        config.parse(app.activity);
        // getPlugin creates each plugin on demand, so this loop fails on any config.xml entry
        // whose class cannot be loaded; the service name is the assertion's message.
        assertEquals(7, config.getPluginEntries().size());
        for (PluginEntry entry : config.getPluginEntries()) {
            assertNotNull(entry.service, app.plugins().getPlugin(entry.service));
        }

        // HonguApp sets this ANDROID_ID before the activity starts, and onCreate copies it into
        // the preferences.
        assertEquals(HonguApp.DEVICE_UID, app.activity.getSharedPreferences("Preference", Context.MODE_PRIVATE).getString("deviceuid", null));
        assertEquals(app.activity, HonguActivity.getInstance());

        // The activity was started with no intent extras, so getExtraData answers with an empty
        // JSON object.
        PluginResult result = app.call("APPCaller", "getExtraData");
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertEquals("{}", result.getMessage());
    }

    @Test
    public void unknownActionIsRefused() throws Exception {
        HonguApp app = new HonguApp();
        // execute returns false because HonguPluginBase finds no public method of that name, which
        // Cordova reports as an invalid action.
        assertFalse(app.plugins().getPlugin("APPCaller").execute("noSuchAction", new JSONArray(), new HonguApp.Answer()));
    }
}
