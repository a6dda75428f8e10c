package tw.net.renneno.hongu.general;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * Starts the app as its launcher does and calls its plugins through Cordova's plugin manager.
 */
public class HonguApp {

    public static final String DEVICE_UID = "9774d56d682e549c";

    public final HonguActivity activity;

    public HonguApp() {
        this(null);
    }

    public HonguApp(Intent intent) {
        // a device's uid: 16 hex digits
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, DEVICE_UID);
        activity = Robolectric.buildActivity(HonguActivity.class, intent).setup().get();
    }

    public SystemWebView webView() {
        return (SystemWebView) activity.findViewById(100);
    }

    /**
     * Sets up the bridge as the page's cordova.js does, so that scripts sent to the page reach
     * the web view.
     */
    public void setUpBridge() {
        SystemWebView webView = webView();
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "file:///android_asset/www/index.html", "",
                "gap_init:3", new JsPromptResult(new JsResult.ResultReceiver() {
                    @Override
                    public void onJsResultComplete(JsResult result) {
                    }
                }));
    }

    /**
     * The last script the page was sent.
     */
    public String lastScript() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView()).getLastEvaluatedJavascript();
    }

    public PluginManager plugins() {
        return webView().getCordovaWebView().getPluginManager();
    }

    /**
     * Runs the action and waits for its answer.
     */
    public PluginResult call(String feature, String action, Object... args) throws Exception {
        final Answer answer = send(feature, action, args);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answer.result != null;
            }
        });
        return answer.result;
    }

    /**
     * Runs the action; its answer may come later.
     */
    public Answer send(String feature, String action, Object... args) throws Exception {
        Answer answer = new Answer();
        assertTrue(action + " is an action of " + feature,
                plugins().getPlugin(feature).execute(action, new JSONArray(args), answer));
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    /**
     * Lets the main looper and the background threads run until the condition holds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            if (condition.call()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        fail("waited too long");
    }

    public static class Answer extends CallbackContext {
        public volatile PluginResult result;

        public Answer() {
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            result = pluginResult;
        }
    }
}
