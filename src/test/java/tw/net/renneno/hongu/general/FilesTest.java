/*
 * Runs the activity under Robolectric and checks three things. The first is the download path from
 * the web view's DownloadListener to the viewer intent, against a local HTTP server. The second is
 * Common's extension, MIME and file-type rules together with its recursive delete. The third is
 * that Common.decryptFile writes the plain file next to an encrypted one when the key comes from
 * the stored device uid.
 */
package tw.net.renneno.hongu.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Files from the page: downloads opened in a viewer, Common's file rules and decryption.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void downloadsAreSavedWithTheCookieAndOpened() throws Exception {
        final List<String> cookies = new ArrayList<String>();
        // Port 0 lets the system pick a free port on the loopback address; the real port is read
        // back from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // Records the Cookie header of every request, or null when none was sent, so the
                // test can check what the download sent.
                cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
                // The body echoes the request path, so the saved file's content proves which url
                // was fetched.
                byte[] body = ("content of " + exchange.getRequestURI().getPath()).getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        try {
            final HonguApp app = new HonguApp();
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // Set for the server's origin before any download; the assertion after the second
            // download expects this value in both requests.
            CookieManager.getInstance().setCookie(base, "session=abc123");

            Intent viewer = download(app, base + "/notes/week1.pdf");
            assertEquals(Intent.ACTION_VIEW, viewer.getAction());
            assertEquals("application/pdf", viewer.getType());
            // processFinish opens the pdf with "application/pdf" and a file: uri, so the uri's
            // path is the saved file that is read here.
            assertEquals("content of /notes/week1.pdf", new String(Files.readAllBytes(new File(viewer.getData().getPath()).toPath()), "UTF-8"));

            viewer = download(app, base + "/notes/week1.docx");
            // A .docx takes the Office MIME type from Common.getOfficeMIMEType, since only .pdf is
            // special-cased in processFinish.
            assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document", viewer.getType());
            assertTrue(viewer.getData().getPath().endsWith("hongu.docx"));
            assertEquals("[session=abc123, session=abc123]", cookies.toString());

            // Port 1 on the loopback address, where this test's server does not listen; after the
            // wait no viewer may have been started for it.
            shadowOf(app.webView()).getDownloadListener().onDownloadStart("http://127.0.0.1:1/lost.pdf", "", "", "application/pdf", 0);
            // The wait ends as soon as any log line under the HonguActivity tag exists.
            HonguApp.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !ShadowLog.getLogsForTag("HonguActivity").isEmpty();
                }
            });
            assertNull(shadowOf(app.activity).getNextStartedActivity());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Fires the web view's download listener as a page link would, then polls for the activity the
     * download starts; waitFor gives up after 1000 tries 10 ms apart.
     */
    private static Intent download(final HonguApp app, String url) throws Exception {
        DownloadListener listener = shadowOf(app.webView()).getDownloadListener();
        listener.onDownloadStart(url, "Mozilla/5.0", "", "application/octet-stream", 0);
        // A one-element array, because the anonymous Callable can only write through a final
        // reference.
        final Intent[] started = new Intent[1];
        HonguApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(app.activity).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    @Test
    public void fileRules() throws Exception {
        Common common = Common.getInstance();
        // The extension comes back lowercased with its dot ("Week1.PDF" gives ".pdf"), and a type
        // outside the known set, such as .txt, gives an empty string.
        assertEquals(".pdf", common.getFileExtendName("http://school.example/Week1.PDF"));
        assertEquals(".pptx", common.getFileExtendName("slides.pptx"));
        assertEquals(".ppsx", common.getFileExtendName("show.ppsx"));
        assertEquals("", common.getFileExtendName("notes.txt"));

        assertEquals("application/msword", common.getOfficeMIMEType("a.doc"));
        assertEquals("application/vnd.ms-powerpoint", common.getOfficeMIMEType("a.pps"));
        assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", common.getOfficeMIMEType("a.XLSX"));
        assertEquals("application/vnd.openxmlformats-officedocument.presentationml.slideshow", common.getOfficeMIMEType("a.ppsx"));
        // Empty for pdf, which is why processFinish checks the .pdf ending itself before asking
        // for an Office type.
        assertEquals("", common.getOfficeMIMEType("a.pdf"));

        assertTrue(common.isVideoFile("lesson.M3U8") && common.isVideoFile("clip.mov"));
        assertFalse(common.isVideoFile("song.mp3"));
        assertTrue(common.isAudioFile("song.wav"));
        assertFalse(common.isAudioFile("clip.mp4"));
        assertTrue(common.isPictureFile("photo.JPEG") && common.isPictureFile("map.gif"));
        assertFalse(common.isPictureFile("photo.tiff"));

        // A tree two levels deep with a file at each level, so deleteRecursive must empty the
        // subfolders before removing them and then the root.
        File root = folder.newFolder("course");
        File sub = new File(root, "week1/slides");
        assertTrue(sub.mkdirs());
        assertTrue(new File(root, "index.html").createNewFile());
        assertTrue(new File(sub, "a.pdf").createNewFile());
        common.deleteRecursive(root);
        assertFalse(root.exists());
    }

    @Test
    public void decryptFileWritesThePlainFileBesideIt() throws Exception {
        HonguApp app = new HonguApp();
        // The stored uid, and one of 15 digits (an ANDROID_ID may drop its leading zero)
        for (String uid : new String[]{HonguApp.DEVICE_UID, "774d56d682e549c"}) {
            // commit writes synchronously, so decryptFile reads this uid and not the one from the
            // previous round.
            app.activity.getSharedPreferences("Preference", 0).edit().putString("deviceuid", uid).commit();
            // The key: the first 16 hex digits of the MD5 of the reversed device uid
            String reversed = new StringBuilder(uid).reverse().toString();
            byte[] md5 = MessageDigest.getInstance("MD5").digest(reversed.getBytes());
            String key = Common.byteArrayToHex(md5).substring(0, 16);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The 16-character key string gives 16 bytes, an AES-128 key.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"),
                    new IvParameterSpec(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15}));
            // The ".html.enc" name is needed because the result is expected beside it as the same
            // name without ".enc".
            File encrypted = folder.newFile(uid + ".html.enc");
            FileOutputStream out = new FileOutputStream(encrypted);
            out.write(cipher.doFinal("<h1>Lesson 1</h1>".getBytes("UTF-8")));
            out.close();

            Common.getInstance().decryptFile(encrypted.getPath());
            assertEquals("<h1>Lesson 1</h1>", new String(Files.readAllBytes(new File(folder.getRoot(), uid + ".html").toPath()), "UTF-8"));
        }
    }
}
