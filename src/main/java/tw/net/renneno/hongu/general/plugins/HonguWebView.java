/*
 * Lets the web page lock the screen to landscape or portrait through a plugin call; the activity
 * then turns with the sensor only within that orientation, and the call always reports success.
 */
package tw.net.renneno.hongu.general.plugins;

import android.content.pm.ActivityInfo;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

import tw.net.renneno.hongu.general.HonguActivity;

public class HonguWebView extends HonguPluginBase {
    public void setOrientation(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        HonguActivity activity = (HonguActivity) cordova.getActivity();
        if (args.length() > 0) {
            String orientation = args.getString(0);
            // Any value other than exactly "landscape", such as "Landscape", falls through to
            // portrait, while an empty argument array leaves the orientation unchanged.
            if (orientation.equals("landscape")) {
                activity.setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                activity.setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }
        callbackContext.success();
    }
}
