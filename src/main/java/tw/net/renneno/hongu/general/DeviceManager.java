/*
 * Collects app, OS, device, push-token, carrier and Wi-Fi details into one JSON object and returns
 * it to Cordova JavaScript callers. The no-argument getDeviceInfo builds the object and caches it
 * in jsondevice. The Cordova-facing overload reuses that cache unless the push token is still
 * missing, in which case it collects again. The HonguActivity singleton supplies every context
 * used here, so it must exist before either method runs.
 */
package tw.net.renneno.hongu.general;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.edu.zalraria.elearning.R;
import tw.net.renneno.hongu.general.gcm.GCMService;
import tw.net.renneno.hongu.general.plugins.HonguPluginBase;

/**
 * Handler for device information (Android version, system info, etc.)
 */
public class DeviceManager extends HonguPluginBase {

  /**
   * Cache shared by both overloads. It stays null until the first collection and is replaced by a
   * fresh object on each later one.
   */
  JSONObject jsondevice = null;
  
  public DeviceManager() {
  }

  public JSONObject getDeviceInfo(){

      // The object is replaced before any value is read, so a failure part way through leaves a
      // partly filled object rather than the previous complete one.
      jsondevice = new JSONObject();
      PackageManager pm = HonguActivity.getInstance().getPackageManager();

      try {

          PackageInfo pi = pm.getPackageInfo(HonguActivity.getInstance().getPackageName(), 0); // getting package info
          String appversion = pi.versionName;
          String appname = HonguActivity.getInstance().getString(R.string.app_name);
          String deviceversion = Build.VERSION.RELEASE;
          String deviceuid = Settings.Secure.getString(HonguActivity.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID); // Device Unique ID
          // When no token exists yet, registration is only requested here; this run still stores
          // null.
          String devicetoken = GCMService.getRegId(); // GCM registration id
          // processing GCMregId
          if (devicetoken == null) {
              GCMService.registerGCM();
          }
          String devicetype = Build.MODEL;

          // getting mobile service provider
          TelephonyManager telephonyManager = (TelephonyManager) HonguActivity.getInstance().getApplication().getSystemService(Context.TELEPHONY_SERVICE);
          String serviceprovider = telephonyManager.getNetworkOperatorName();

          // getting SSID in case of wifi
          WifiManager wifiManager = (WifiManager) HonguActivity.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
          WifiInfo connectionInfo = wifiManager.getConnectionInfo();
          // getSSID returns the network name wrapped in double quotes, and the replace strips them
          // so only the bare name is stored.
          String thisSsid = connectionInfo.getSSID().replace("\"", ""); // Removing "" in the name of wifi network

          // storing to jsondevice
          jsondevice.put("app_uuid", "");
          jsondevice.put("appname", appname);
          jsondevice.put("appversion", appversion);
          jsondevice.put("deviceos", "ANDROID");
          jsondevice.put("deviceuid", deviceuid);
          // With org.json, putting a null value removes the key, so a missing token leaves no
          // devicetoken entry at all; the overload below then gets "" from optString and collects
          // again.
          jsondevice.put("devicetoken", devicetoken);
          jsondevice.put("deviceversion", deviceversion);
          jsondevice.put("devicemodel", devicetype);
          jsondevice.put("devicename", devicetype);
          jsondevice.put("pushbadge", "ON");
          jsondevice.put("pushalert", "ON");
          jsondevice.put("pushsound", "ON");
          jsondevice.put("environment", "PRODUCTION");
          jsondevice.put("mobileProvider", serviceprovider);
          jsondevice.put("SSID", thisSsid);

      } catch (Exception e) {
          // Any failure, including a missing system service, is only logged, and the caller still
          // receives jsondevice.
          Log.e("DroidGap", "DeviceManager.getDeviceInfo: " + e.getMessage());
      }

      return jsondevice;
  }
      
  /**
   * @param data not in use
   * @param callbackContext support direct call through PhoneGap/Cordova (JavaScript)
   * @throws JSONException
   */
  public void getDeviceInfo(JSONArray data, CallbackContext callbackContext) throws JSONException {

      // Re-collects when nothing is cached or the token is absent or empty, for example on the
      // first call right after registerGCM was requested. Otherwise the cached object is sent
      // unchanged.
      if(jsondevice == null || jsondevice.optString("devicetoken").equals("")) {
          getDeviceInfo();
          callbackContext.success(jsondevice);
      }else {

          callbackContext.success(jsondevice);
      }
  }
}
