/*
 * Bridges the web layer to other apps. moveToAnotherAPP maps a scheme string to a fixed package or
 * a store page and launches it, passing JSON fields as string extras. getExtraData returns the
 * extras this activity was started with as a JSON object of strings.
 */
package tw.net.renneno.hongu.general.plugins;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APPCaller extends HonguPluginBase {
    public void moveToAnotherAPP(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String scheme = args.getString(0);
        // The second argument is itself a JSON string parsed here; a malformed string throws
        // JSONException to the caller.
        JSONObject data = new JSONObject(args.getString(1));
        Iterator<String> iterator = data.keys();
        String packageName;
        switch (scheme) {
            case "hgcloudnote":
                packageName = "tw.net.renneno.hongu.isunnote";
                break;

            case "hgwmgeneral":
                packageName = "tw.net.renneno.hongu.general";
                break;

            case "market":
                String appid = data.get("id").toString();

                Intent newMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appid));
                cordova.getActivity().startActivity(newMarket);
                return;

            default:
                callbackContext.error("wrong scheme");
                return;
        }
        // Null means the package has no launchable activity, which is reported as not installed.
        Intent launchIntent = cordova.getActivity().getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent == null) {
            callbackContext.error("app not installed");
            return;
        }

        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = data.get(key);
            // Only String and Integer values are forwarded, each as a string extra; booleans,
            // doubles, longs, arrays and nested objects are dropped. For {"n":5,"ok":true} only n
            // is put, as "5".
            if ((value instanceof String)|| (value instanceof Integer)) {
                Log.i("APPCaller", "put:" + key + "; type:" + value.getClass().getName());
                launchIntent.putExtra(key, value.toString());
            }
        }
        cordova.getActivity().startActivity(launchIntent);
        callbackContext.success();
    }

    public void getExtraData(JSONArray args, CallbackContext callbackContext) throws JSONException {
        JSONObject data = new JSONObject();
        // These are the extras of the intent that started the activity. Each value is stringified,
        // so a null value becomes the string "null" and an int 5 becomes "5".
        Bundle extras = cordova.getActivity().getIntent().getExtras();
        if (extras != null) {
            for (String key: extras.keySet()) {
                Object value = extras.get(key);
                Log.d("Extra data", String.format("%s %s (%s)", key, value, value == null ? null : value.getClass().getName()));
                data.put(key, String.valueOf(value));
            }
        } else {
            Log.i("Extra data", "null");
        }

        callbackContext.success(data);
    }
}
