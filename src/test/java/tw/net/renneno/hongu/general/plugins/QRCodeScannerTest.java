/*
 * Checks that QRCodeScanner starts zxing's capture screen for a result and that the scanned text
 * reaches the page as an EVENT_RECEIVE_QRCODE event. It also checks that a denied camera
 * permission ends the call with error 20 and opens no scanner.
 */
package tw.net.renneno.hongu.general.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.zxing.integration.android.IntentIntegrator;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import tw.net.renneno.hongu.general.HonguApp;

@RunWith(RobolectricTestRunner.class)
public class QRCodeScannerTest {

    @Test
    public void scannedTextIsHandedToThePage() throws Exception {
        // Camera permission is granted before the app starts, so no permission request comes
        // between the call and the scanner.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        HonguApp app = new HonguApp();
        app.setUpBridge();

        assertEquals(PluginResult.Status.OK.ordinal(), app.call("QRCodeScanner", "startQRCodeScanner").getStatus());
        ShadowActivity.IntentForResult scan = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.intent.getComponent().getClassName());
        // The request code is zxing's, so HonguActivity.onActivityResult parses the result with
        // IntentIntegrator instead of passing it to super.
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);

        // The text holds quotes so that the test shows JSONObject.quote escaping them: the quotes
        // around front come out backslash-escaped inside a JSON string.
        shadowOf(app.activity).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "ROOM A1 \"front\""));
        String script = app.lastScript();
        assertTrue(script, script.contains("new Event('EVENT_RECEIVE_QRCODE')"));
        assertTrue(script, script.contains("HGEvent.data = \"ROOM A1 \\\"front\\\"\";"));
    }

    @Test
    public void deniedCameraFailsWith20() throws Exception {
        HonguApp app = new HonguApp();
        // send is used because the answer comes only after the permission result delivered below.
        HonguApp.Answer answer = app.send("QRCodeScanner", "startQRCodeScanner");
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals(PluginResult.Status.ERROR.ordinal(), answer.result.getStatus());
        assertEquals("20", answer.result.getMessage());
        // the permission request alone, no scanner
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app.activity).getNextStartedActivityForResult().intent.getAction());
        // Nothing else was started for a result after the permission request, so no scanner
        // opened.
        assertNull(shadowOf(app.activity).getNextStartedActivityForResult());
    }
}
