/*
 * Starts a zxing QR scan when the web page asks, first requesting the camera permission if it is
 * not already held. The callback is kept in a field so that the permission answer, which arrives
 * later through onRequestPermissionResult, can either start the scanner or report an error on it.
 * Success is sent right after the scan is started, so it carries no scanned text.
 */
package tw.net.renneno.hongu.general.plugins;

import android.Manifest;
import android.content.pm.PackageManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

import tw.net.renneno.hongu.general.HonguActivity;
import tw.net.renneno.hongu.general.zxing.ZxingService;

public class QRCodeScanner extends HonguPluginBase {
    private ZxingService zxingService;

    private static final String CAMERA = Manifest.permission.CAMERA;

    private static final int REQ_CODE = 0;

    /**
     * This is overwritten on each call, so only the latest request receives the permission
     * outcome.
     */
    private CallbackContext callbackContext;

    public void startQRCodeScanner(JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;

        if (cordova.hasPermission(CAMERA)) {
            initScanner();
        } else {
            getCameraPermission(REQ_CODE);
        }
    }

    private void initScanner() {
        HonguActivity activity = (HonguActivity) cordova.getActivity();

        zxingService = new ZxingService(activity);
        zxingService.initiateZxingScan();

        callbackContext.success();
    }

    private void getCameraPermission(int requestCode) {
        cordova.requestPermission(this, requestCode, CAMERA);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {
        // A denial of any permission sends error code 20 and stops. An empty result array skips
        // the loop and goes on to the scanner.
        for(int r:grantResults) {
            if(r == PackageManager.PERMISSION_DENIED) {
                this.callbackContext.sendPluginResult(
                        new PluginResult(PluginResult.Status.ERROR, 20));
                return;
            }
        }

        if (requestCode == REQ_CODE) {
            this.initScanner();
        }
    }

}
