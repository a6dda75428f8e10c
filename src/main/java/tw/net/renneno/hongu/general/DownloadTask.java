/*
 * Downloads one or more URLs on a background thread into a fixed folder under external storage and
 * reports the saved path to a delegate on the UI thread. doInBackground picks the file extension
 * with Common.getFileExtendName, streams each response to disk and returns the last path it saved.
 * onPostExecute passes that path to delegate, which must be set before execute is called.
 */
package tw.net.renneno.hongu.general;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Download web resource from a given url.
 */
public class DownloadTask extends AsyncTask<String, Void, String> {

    // receives the path of the downloaded file
    public AsyncResponse delegate = null;
    private File sdCardRoot = Environment.getExternalStorageDirectory();
    private final String filePath = "/download/tw.net.renneno.hongu.general/";
    /**
     * The target folder is the external storage root plus the fixed path and is created on demand
     * in doInBackground.
     */
    private final File fileDir = new File(sdCardRoot + filePath);

    @Override
    protected String doInBackground( String... sURL) { // Input Resource URL
        int count;
        InputStream input;
        HttpURLConnection connection = null;
        FileOutputStream output = null;
        URL url;
        String extFileName = "";
        String setFileName = "";
        String filePathName = "";

        CookieManager cookieManager = CookieManager.getInstance();

        // Check if the resource path exist.
        // If not, create.
        try {
            if (!fileDir.exists()) {
                // The mkdirs result is ignored. If creation fails, opening the output file below
                // throws and the task returns an empty path.
                fileDir.mkdirs();
            }
        } catch (Exception e) {
            Log.d("creating dir error", e.toString());
        }

        // After checking existence, start download.
        try {
            // get Url to download
            for (String s : sURL) {
                extFileName = Common.getInstance().getFileExtendName(s);
                url = new URL(s);
                String protocol = url.getProtocol();
                if (protocol.toLowerCase().equals("https")) {
                    connection = (HttpsURLConnection) url.openConnection();
                } else {
                    connection = (HttpURLConnection) url.openConnection();
                }
                // setup connection
                connection.setRequestMethod("GET");
                // Sends the cookies that the WebView cookie store holds for this host, so the
                // download uses the same session as the page.
                connection.setRequestProperty("Cookie",cookieManager.getCookie(url.getHost()));
                connection.connect();
                // Every download uses the name "hongu" plus its extension, so a ".pdf" URL writes
                // hongu.pdf and replaces any earlier one. An unrecognised extension gives a file
                // named just "hongu".
                setFileName = "hongu" + extFileName;

                // Saving downloaded file to temp path
                output = new FileOutputStream(new File(sdCardRoot + filePath, setFileName));
                input = connection.getInputStream();
                byte data[] = new byte[1024];

                while ((count = input.read(data)) > 0) {
                    output.write(data, 0, count);
                }
                input.close();

                // Set only after the whole body has been read, so the returned value is the last
                // completed file, or "" if none finished.
                filePathName = sdCardRoot + filePath + setFileName;
            }

        } catch (Exception e) {

        } finally {
            try {
                if (output != null)
                    output.close();
            } catch (IOException e) {
            }

            if (connection != null)
                connection.disconnect();
        }
        return filePathName;
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the UI thread with the saved path, where "" means no file was written.
        delegate.processFinish(result);
    }
}
