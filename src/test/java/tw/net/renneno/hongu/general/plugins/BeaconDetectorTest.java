/*
 * Checks BeaconDetector through HonguApp. The tests cover the requirements it checks before
 * scanning, the error codes and flags it answers with, its location permission request, its
 * Bluetooth and location settings actions, and the scripts it sends the page. Each test builds a
 * fresh HonguApp on the shared Robolectric application, whose shadows set the adapter, GPS and
 * permission state. The scanning test also creates BeaconScanner and registers its binder, so the
 * plugin's bind reaches that service, and then feeds its scan callback records built by iBeacon().
 */
package tw.net.renneno.hongu.general.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

import tw.net.renneno.hongu.general.HonguApp;

/**
 * BeaconDetector's requirements, its events to the page and the beacons BeaconScanner finds.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconDetectorTest {

    /**
     * Two distinct UUIDs; only beacons matching the UUID passed to start are expected in the list.
     */
    private static final String SCHOOL = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
    private static final String OTHER = "74278BDA-B644-4520-8F0C-720EAF059935";

    private Application application;
    private BluetoothAdapter adapter;
    private HonguApp app;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        app = new HonguApp();
    }

    /**
     * Satisfies every requirement start checks: fine location permission, GPS on, and an adapter
     * both enabled and in STATE_ON.
     */
    private void meetRequirements() {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        setGpsEnabled(true);
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
    }

    private void setGpsEnabled(boolean enabled) {
        shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
    }

    @Test
    public void startFindsTheBeaconsOfItsUuid() throws Exception {
        meetRequirements();
        // The system's part: BeaconScanner bound with the plugin's intent
        Intent intent = new Intent(application, BeaconScanner.class).putExtra("uuid", SCHOOL);
        // The service is created by hand and its binder registered for BeaconScanner's component,
        // so the plugin's connection receives this service's binder.
        ServiceController<BeaconScanner> service = Robolectric.buildService(BeaconScanner.class, intent).create();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, BeaconScanner.class), service.get().onBind(intent));

        assertEquals(PluginResult.Status.OK.ordinal(), app.call("BeaconDetector", "start", SCHOOL).getStatus());
        // The bind is recorded as a started service; its intent names BeaconScanner and carries
        // the uuid given to start.
        Intent bound = shadowOf(application).getNextStartedService();
        assertEquals(BeaconScanner.class.getName(), bound.getComponent().getClassName());
        assertEquals(SCHOOL, bound.getStringExtra("uuid"));

        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        // Exactly one scan callback must be registered. It is fed minors 2 and 3 of the school
        // UUID, one other-UUID beacon that must be dropped, and a second reading of 1/2.
        assertEquals(1, shadowOf(scanner).getScanCallbacks().size());
        ScanCallback callback = shadowOf(scanner).getScanCallbacks().iterator().next();
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, iBeacon(SCHOOL, 1, 2, -70));
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, iBeacon(SCHOOL, 1, 3, -80));
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, iBeacon(OTHER, 1, 2, -60));
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, iBeacon(SCHOOL, 1, 2, -65));

        // The list holds one entry per major and minor pair of the right UUID: 1/2 comes first
        // with -65, the later and stronger of its two readings, and 1/3 second. The UUID is
        // compared ignoring case, so the test does not depend on the case of the returned string.
        JSONArray beacons = new JSONArray(app.call("BeaconDetector", "getBeaconList").getMessage());
        assertEquals(2, beacons.length());
        JSONObject first = beacons.getJSONObject(0);
        assertTrue(SCHOOL.equalsIgnoreCase(first.getString("uuid")));
        assertEquals(1, first.getInt("major"));
        assertEquals(2, first.getInt("minor"));
        assertEquals(-65, first.getInt("rssi"));
        assertEquals(3, beacons.getJSONObject(1).getInt("minor"));

        // stop answers OK and unbinds one connection; onUnbind is then called on the hand-made
        // service, and after it no scan callback is left.
        assertEquals(PluginResult.Status.OK.ordinal(), app.call("BeaconDetector", "stop").getStatus());
        assertEquals(1, shadowOf(application).getUnboundServiceConnections().size());
        service.get().onUnbind(intent);
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
    }

    /** An advertisement with Apple's iBeacon data. */
    private ScanResult iBeacon(String uuid, int major, int minor, int rssi) {
        // Builds a 30-byte record: 9 header bytes, the UUID's 16 bytes, major and minor as
        // two-byte shorts, and one last byte, 9+16+2+2+1=30. ByteBuffer writes big-endian by
        // default. The rssi goes to ScanResult separately from the record, and every result shares
        // one device address.
        UUID id = UUID.fromString(uuid);
        ByteBuffer record = ByteBuffer.allocate(30);
        record.put(new byte[]{2, 0x01, 0x06, 26, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15});
        record.putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits());
        record.putShort((short) major).putShort((short) minor).put((byte) -59);
        return new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(record.array()), rssi, 0);
    }

    @Test
    public void startFailsOnTheFirstMissingRequirement() throws Exception {
        // The first missing requirement sets the code. With no permission, start gives -1.
        // Granting coarse location with GPS off gives -2. Turning GPS on leaves only Bluetooth off
        // and gives -3. So the checks run permission, then location services, then Bluetooth, and
        // coarse location passes the first.
        shadowOf(adapter).setEnabled(false);
        assertEquals(-1, startError());
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        setGpsEnabled(false);
        assertEquals(-2, startError());
        setGpsEnabled(true);
        assertEquals(-3, startError());
        // No failing start binds or starts the scanner.
        assertNull(shadowOf(application).getNextStartedService());
    }

    /**
     * Each failed start answers ERROR with a JSON object whose code field names the missing
     * requirement.
     */
    private int startError() throws Exception {
        PluginResult result = app.call("BeaconDetector", "start", SCHOOL);
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        return new JSONObject(result.getMessage()).getInt("code");
    }

    @Test
    public void requirementsAndLocationPermission() throws Exception {
        shadowOf(adapter).setEnabled(false);
        setGpsEnabled(true);
        // The flags are 0 or 1. With Bluetooth off, no permission and GPS on, only device support
        // and location services read 1.
        JSONObject flags = new JSONObject(app.call("BeaconDetector", "checkRequirement").getMessage());
        assertEquals(1, flags.getInt("isDeviceSupport"));
        assertEquals(0, flags.getInt("isBlueToothTurnOn"));
        assertEquals(0, flags.getInt("isUserAuthorized"));
        assertEquals(1, flags.getInt("isLocationServicesEnabled"));

        // send is used because the answer comes only after the permission result; a denial fails
        // with code -1, the same code start gives for a missing permission.
        HonguApp.Answer denied = app.send("BeaconDetector", "requestLocationPermission");
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertEquals(PluginResult.Status.ERROR.ordinal(), denied.result.getStatus());
        assertEquals(-1, new JSONObject(denied.result.getMessage()).getInt("code"));

        // an activity asks for one set of permissions at a time
        app = new HonguApp();
        // The bridge is set up on the new app so that the script sent after the grant reaches the
        // web view, where lastScript can read it.
        app.setUpBridge();
        HonguApp.Answer granted = app.send("BeaconDetector", "requestLocationPermission");
        // The permission is granted in the application before the result is delivered, so that the
        // flags sent afterwards report isUserAuthorized as 1.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertEquals(PluginResult.Status.OK.ordinal(), granted.result.getStatus());
        // A grant answers OK and also sends the page an environment-change event whose data is a
        // JSON object of the flags.
        assertTrue(app.lastScript(), app.lastScript().contains("HGBlueTooth.EnvironmentChange"));
        assertTrue(app.lastScript(), app.lastScript().contains("\"isUserAuthorized\":1"));
        assertTrue(app.lastScript(), app.lastScript().contains("HGEvent.data = {"));
    }

    /**
     * Answers the activity's last permission request, giving every requested permission the same
     * result, and passes its request code back with them.
     */
    private void answerPermission(int grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant);
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Test
    public void bluetoothAndLocationSettings() throws Exception {
        shadowOf(adapter).setEnabled(false);
        // turnOnBlueTooth and turnOffBlueTooth act on the adapter itself, whose enabled state
        // follows each call.
        app.call("BeaconDetector", "turnOnBlueTooth");
        assertTrue(adapter.isEnabled());
        app.call("BeaconDetector", "turnOffBlueTooth");
        assertFalse(adapter.isEnabled());

        assertEquals(PluginResult.Status.OK.ordinal(), app.call("BeaconDetector", "openLocationSetting").getStatus());
        // The settings intent is read from the application, where the started activity was
        // recorded.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(application).getNextStartedActivity().getAction());

        // With Bluetooth reported unsupported, turnOnBlueTooth fails. The flag is static on
        // ShadowBluetoothAdapter, so it is restored in finally to keep it from reaching later
        // tests.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        try {
            assertEquals(PluginResult.Status.ERROR.ordinal(), app.call("BeaconDetector", "turnOnBlueTooth").getStatus());
        } finally {
            ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        }
    }

    @Test
    public void bluetoothChangeIsSentToThePage() throws Exception {
        meetRequirements();
        app.setUpBridge();
        // A Bluetooth state broadcast makes the plugin send EVENT_RECEIVE_ENVIRONMENT_CHANGE with
        // the current flags; with every requirement met, isBlueToothTurnOn is 1.
        application.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        String script = app.lastScript();
        assertTrue(script, script.contains("new Event('EVENT_RECEIVE_ENVIRONMENT_CHANGE')"));
        assertTrue(script, script.contains("\"isBlueToothTurnOn\":1"));
    }
}
