package tw.net.renneno.hongu.general;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.apache.cordova.CordovaActivity;
import org.json.JSONObject;

import java.io.File;

/**
 * The launcher: shows the app's web page, whose scripts call the native plugins of config.xml.
 */
public class HonguActivity extends CordovaActivity implements AsyncResponse {

    private static final String TAG = "HonguActivity";
    private static final String EVENT_RECEIVE_QRCODE = "EVENT_RECEIVE_QRCODE";

    private static HonguActivity instance;

    /**
     * The running activity, used as the Context of the plugins and helpers.
     */
    public static HonguActivity getInstance() {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        instance = this;
        super.onCreate(savedInstanceState);

        // The device uid is the key of Common.decryptFile
        String deviceuid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        SharedPreferences sharedPreferences = getSharedPreferences("Preference", MODE_PRIVATE);
        sharedPreferences.edit().putString("deviceuid", deviceuid).apply();

        loadUrl(launchUrl);

        // Files the page links to are downloaded and opened in another app
        ((WebView) appView.getView()).setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimetype, long contentLength) {
                Log.d(TAG, "download " + url);
                DownloadTask downloadTask = new DownloadTask();
                downloadTask.delegate = HonguActivity.this;
                downloadTask.execute(url);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result == null) {
            super.onActivityResult(requestCode, resultCode, intent);
        } else if (result.getContents() != null) {
            // The scanned text goes to the page as a window event
            String eventScript = String.format("var HGEvent = new Event('%s'); HGEvent.data = %s; window.dispatchEvent(HGEvent);",
                    EVENT_RECEIVE_QRCODE, JSONObject.quote(result.getContents()));
            appView.sendJavascript(eventScript);
        }
    }

    /**
     * Opens a downloaded file with the app that handles its type.
     */
    @Override
    public void processFinish(String output) {
        if (output == null || output.isEmpty()) {
            Log.e(TAG, "download failed");
            return;
        }
        String type = output.toLowerCase().endsWith(".pdf") ? "application/pdf" : Common.getInstance().getOfficeMIMEType(output);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(output)), type);
        startActivity(intent);
    }
}
