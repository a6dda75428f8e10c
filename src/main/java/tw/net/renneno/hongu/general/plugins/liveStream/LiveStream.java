package tw.net.renneno.hongu.general.plugins.liveStream;

import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

import tw.net.renneno.hongu.general.LiveActivity;
import tw.net.renneno.hongu.general.plugins.HonguPluginBase;

/**
 * Opens the live-streaming screen with the course data of the page.
 */
public class LiveStream extends HonguPluginBase {

    /**
     * args[0] holds access_token, userTicket, courseId, courseTitle and device_type.
     */
    public void startLive(JSONArray args, CallbackContext callbackContext) {
        Intent intent = new Intent(cordova.getActivity(), LiveActivity.class);
        intent.putExtra("youtubeData", args.toString());
        cordova.getActivity().startActivity(intent);
        callbackContext.success();
    }
}
