/*
 * Cordova plugin that checks the preconditions for beacon scanning, binds to a BeaconScanner
 * service to run the scan, and reports device state to the page. start checks location permission,
 * location services and Bluetooth in that order, then binds the service. It reports success only
 * when the binding connects. stop and onDestroy unbind the service, and getBeaconList reads from
 * it while bound. A receiver registered at initialization pushes a status snapshot into the
 * WebView as a window event whenever Bluetooth or location providers change.
 */
package tw.net.renneno.hongu.general.plugins;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeaconDetector extends HonguPluginBase {

    private static final String TAG = "BeaconDetectorPlugin";
    /**
     * This is the name of the window event the receiver dispatches; the page listens for it on
     * window.
     */
    private static final String EVENT_RECEIVE_ENVIRONMENT_CHANGE = "EVENT_RECEIVE_ENVIRONMENT_CHANGE";

    private static final int REQUEST_LOCATION_PERMISSION_CODE = 1;

    /**
     * Each failure of start is reported as an object that pairs one of these negative codes with
     * its message string, e.g. {code:-3, message:"BLT_NO_OPEN"}.
     */
    private static final int ERROR_LOCATION_NO_PERMISSION = -1;
    private static final String LOCATION_NO_PERMISSION = "LOCATION_NO_PERMISSION";

    private static final int ERROR_LOCATION_NO_OPEN = -2;
    private static final String LOCATION_NO_OPEN = "LOCATION_NO_OPEN";

    private static final int ERROR_BLT_NO_OPEN = -3;
    private static final String BLT_NO_OPEN = "BLT_NO_OPEN";

    /**
     * Coarse comes first, and onRequestPermissionResult reads only index 0 of the results, so the
     * coarse grant decides success.
     */
    private static final String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Set while bound to the scanner. It is null before connecting, after unbinding, or after the
     * service disconnects, and in those cases getBeaconList returns an empty array.
     */
    private BeaconScanner scannerService;
    /**
     * Held from start until onServiceConnected, which reports the start result; a second start
     * before the connection replaces it.
     */
    private CallbackContext startCallbackContext;
    /**
     * Set by requestLocationPermission and answered in onRequestPermissionResult.
     */
    private CallbackContext askLocPermissionCallbackContext;
    private BroadcastReceiver bluetoothStateReceiver;

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        final BeaconDetector self = this;
        bluetoothStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                JSONObject data;
                try {
                    // The snapshot is taken when the broadcast arrives, so it already reflects the
                    // new state; if building it fails, the event carries an empty object.
                    data = getCurrentStatus();
                } catch (JSONException e) {
                    data = new JSONObject();
                }
                // Single quotes hold the event name, and the status JSON is inserted as a literal
                // object expression that becomes the event's data.
                String eventScript = String.format("var HGEvent = new Event('%s'); HGEvent.data = %s; window.dispatchEvent(HGEvent);",
                        EVENT_RECEIVE_ENVIRONMENT_CHANGE, data.toString());

                if (BluetoothAdapter.ACTION_STATE_CHANGED.equalsIgnoreCase(action)) {

                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                    // Only the settled states trigger the event; STATE_TURNING_ON and
                    // STATE_TURNING_OFF broadcasts are ignored, so one toggle gives one event.
                    if (blueState == BluetoothAdapter.STATE_ON ||
                            blueState == BluetoothAdapter.STATE_OFF){

                        Log.e(TAG, eventScript);
                        self.webView.sendJavascript(eventScript);
                    }
                }else if (LocationManager.PROVIDERS_CHANGED_ACTION.equalsIgnoreCase(action)) {

                    // Any change of location providers, such as GPS being switched off, fires the
                    // event without further filtering.
                    Log.e(TAG, eventScript);
                    self.webView.sendJavascript(eventScript);
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        // The receiver stays registered for the plugin's lifetime and is unregistered in
        // onDestroy.
        cordova.getContext().registerReceiver(bluetoothStateReceiver, intentFilter);
    }

    public void start(final JSONArray args, final CallbackContext callback) {
        // Stored before the checks because success comes later from onServiceConnected, not from
        // this method.
        startCallbackContext = callback;
        final BeaconDetector self = this;

        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {

                // The checks run in this order and stop at the first failure. With no permission
                // and Bluetooth off, only code -1 is returned.
                if (!isAgreeLocationPermission()) {
                    Log.e(TAG, "isAgreeLocationPermission: NO");
                    JSONObject errorData;
                    try {
                        errorData = new JSONObject();
                        errorData.put("code", ERROR_LOCATION_NO_PERMISSION);
                        errorData.put("message", LOCATION_NO_PERMISSION);
                    } catch (JSONException e) {
                        errorData = new JSONObject();
                    }
                    callback.error(errorData);
                } else if (!isLocationServicesEnabled()) {
                    Log.e(TAG, "checkLocationOpen: NO");
                    JSONObject errorData;
                    try {
                        errorData = new JSONObject();
                        errorData.put("code", ERROR_LOCATION_NO_OPEN);
                        errorData.put("message", LOCATION_NO_OPEN);
                    } catch (JSONException e) {
                        errorData = new JSONObject();
                    }
                    callback.error(errorData);
                } else if (!isBlueToothTurnOn()) {
                    Log.e(TAG, "Bluetooth not open");
                    JSONObject errorData;
                    try {
                        errorData = new JSONObject();
                        errorData.put("code", ERROR_BLT_NO_OPEN);
                        errorData.put("message", BLT_NO_OPEN);
                    } catch (JSONException e) {
                        errorData = new JSONObject();
                    }
                    callback.error(errorData);
                } else {
                    Log.d(TAG, "startDetect");

                    try {
                        // args[0] is the beacon UUID handed to the service as the uuid extra; a
                        // missing argument falls to the parameter error below.
                        String beaconUUID = args.getString(0);
                        Intent service = new Intent(self.cordova.getActivity(), BeaconScanner.class);
                        service.putExtra("uuid", beaconUUID);
                        if (serviceConnection) {
                            // a bound scanner keeps its uuid and sends no new connection
                            unbindScanner();
                        }
                        // BIND_AUTO_CREATE creates the service if needed. The callback is answered
                        // asynchronously when onServiceConnected runs.
                        self.cordova.getActivity().bindService(service, mConnection, Context.BIND_AUTO_CREATE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, "parameter error");
                        startCallbackContext.error("parameter error");
                    } catch (Exception e) {
                        e.getStackTrace();
                        startCallbackContext.error("parameter error");
                    }
                }
            }
        });
    }

    /**
     * Set in onServiceConnected and cleared when stop or start unbinds.
     */
    private boolean serviceConnection = false;

    public void stop(final JSONArray args, final CallbackContext callbackContext) {
        // With Bluetooth off, this returns success at once without touching the binding.
        if (!isBlueToothTurnOn()){
            callbackContext.success();
            return;
        }
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                if (serviceConnection) {
                    try {
                        // unbindService throws IllegalArgumentException when the connection is not
                        // registered; that is caught here and logged.
                        unbindScanner();
                    } catch (IllegalArgumentException e) {
                        Log.e(TAG, "Stop beacon many times.");
                    }
                }
                callbackContext.success();
            }
        });
    }

    /**
     * onServiceDisconnected is not called for an explicit unbind, so the flag and the service
     * reference are cleared here.
     */
    private void unbindScanner() {
        cordova.getActivity().unbindService(mConnection);
        serviceConnection = false;
        scannerService = null;
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast relies on the bound service being BeaconScanner, whose ServiceBinder hands
            // out the running instance.
            BeaconScanner.ServiceBinder binder = (BeaconScanner.ServiceBinder) service;
            scannerService = binder.getService();
            serviceConnection = true;
            Log.d(TAG, "scannerService" + " onServiceConnected()");
            startCallbackContext.success();
        }

        // Runs when the service's process is lost. serviceConnection stays true because the
        // binding is still registered, so stop and onDestroy still unbind it.
        public void onServiceDisconnected(ComponentName className) {
            Log.e(TAG, "onServiceDisconnected()" + className.getClassName());
            scannerService = null;
        }
    };

    public void openLocationSetting(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // NEW_TASK is needed because the activity is started from the base context rather
                // than from the activity itself.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                cordova.getActivity().getBaseContext().startActivity(intent);
                callbackContext.success();
            }
        });
    }

    public void getBeaconList(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // Without a connection the result is an empty array.
                if (scannerService != null) {
                    // The list comes straight from the bound service's current state.
                    JSONArray beaconList = scannerService.getBeaconList();
                    callbackContext.success(beaconList);
                } else {
                    callbackContext.success(new JSONArray());
                }
            }
        });
    }

    public void checkRequirement(JSONArray args, CallbackContext callbackContext) {

        try {
            // Runs on the calling thread and returns the four 0/1 flags from getCurrentStatus.
            callbackContext.success(getCurrentStatus());
        } catch (JSONException e) {
            e.printStackTrace();
            callbackContext.error("JSONException");
        }
    }

    public void requestLocationPermission(JSONArray args, CallbackContext callbackContext) {
        // The answer arrives later in onRequestPermissionResult under this request code.
        cordova.requestPermissions(this, REQUEST_LOCATION_PERMISSION_CODE, permissions);
        askLocPermissionCallbackContext = callbackContext;
    }

    public void turnOnBlueTooth(JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                BluetoothAdapter blueToothAdapter;
                blueToothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (blueToothAdapter != null) {
                    // enable only requests the change, so success here means the request was made.
                    // The page learns the final state from the receiver's event once the adapter
                    // reaches STATE_ON.
                    blueToothAdapter.enable();
                    callbackContext.success();
                } else {
                    callbackContext.error("This device had no BlueTooth");
                }
            }
        });
    }

    public void turnOffBlueTooth(JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                BluetoothAdapter blueToothAdapter;
                blueToothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (blueToothAdapter != null) {
                    // disable likewise returns before the adapter is off; the receiver reports
                    // STATE_OFF later.
                    blueToothAdapter.disable();
                    callbackContext.success();
                } else {
                    callbackContext.error("This device had no BlueTooth");
                }
            }
        });
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes are ignored.
        if (requestCode == REQUEST_LOCATION_PERMISSION_CODE) {
            // An empty result array, as when the request is cancelled, takes the error path. Only
            // the coarse result is read, so coarse granted with fine denied gives success.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                JSONObject data;
                try{
                    data = getCurrentStatus();
                }catch (JSONException e){
                    data = new JSONObject();
                }
                // This uses a different event name than the receiver does; the status is attached
                // the same way, as the event's data property.
                String eventScript = String.format("var HGEvent = new Event('HGBlueTooth.EnvironmentChange'); HGEvent.data = %s; window.dispatchEvent(HGEvent);", data.toString());
                Log.e(TAG, eventScript);
                // This event is sent once for each granted request, whether or not the receiver
                // also fires.
                webView.sendJavascript(eventScript);

                askLocPermissionCallbackContext.success();
            } else {
                JSONObject errorData;
                try {
                    errorData = new JSONObject();
                    errorData.put("code", ERROR_LOCATION_NO_PERMISSION);
                    errorData.put("message", LOCATION_NO_PERMISSION);
                } catch (JSONException e) {
                    errorData = new JSONObject();
                }
                askLocPermissionCallbackContext.error(errorData);
            }
        }
    }

    /**
     * Each flag is 1 or 0. For example, on a device at API 21 or later with Bluetooth off,
     * permission granted and GPS on: {isDeviceSupport:1, isBlueToothTurnOn:0, isUserAuthorized:1,
     * isLocationServicesEnabled:1}.
     */
    private JSONObject getCurrentStatus() throws JSONException {
        JSONObject data = new JSONObject();
        if (isDeviceSupport())
            data.put("isDeviceSupport", 1);
        else
            data.put("isDeviceSupport", 0);

        if (isBlueToothTurnOn())
            data.put("isBlueToothTurnOn", 1);
        else
            data.put("isBlueToothTurnOn", 0);

        if (isAgreeLocationPermission())
            data.put("isUserAuthorized", 1);
        else
            data.put("isUserAuthorized", 0);

        if (isLocationServicesEnabled())
            data.put("isLocationServicesEnabled", 1);
        else
            data.put("isLocationServicesEnabled", 0);


        return data;
    }

    private boolean isDeviceSupport() {
        BluetoothAdapter blueToothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Support requires API level 21 or later and a Bluetooth adapter.
        return (android.os.Build.VERSION.SDK_INT >= 21 && blueToothAdapter != null);
    }

    private boolean isBlueToothTurnOn() {
        BluetoothAdapter blueToothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Both isEnabled and a state of exactly STATE_ON are required, so an adapter that is still
        // turning on counts as off.
        return !(blueToothAdapter == null) &&
                blueToothAdapter.isEnabled() &&
                blueToothAdapter.getState() == BluetoothAdapter.STATE_ON;
    }

    private boolean isAgreeLocationPermission() {
        // Either location permission is enough.
        return (cordova.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) ||
                cordova.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION));
    }

    private boolean isLocationServicesEnabled() {
        // Only the GPS provider is checked, so location enabled through the network provider alone
        // counts as disabled.
        LocationManager locationManager = (LocationManager) cordova.getActivity().getBaseContext().getSystemService(Context.LOCATION_SERVICE);
        // Without a location manager the check is treated as passed
        return locationManager == null || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onDestroy() {
        // Matches the registration in pluginInitialize.
        cordova.getContext().unregisterReceiver(bluetoothStateReceiver);
        // Unbinds only when a binding is recorded, so unbindService is not called for a connection
        // that was never bound or was already unbound.
        if (serviceConnection) {
            unbindScanner();
        }
        super.onDestroy();
    }
}
