/*
 * Scans Bluetooth LE from onBind to onUnbind and turns matching advertisements into JSON beacon
 * objects that the binding side reads with getBeaconList. Each scan result is filtered to the
 * iBeacon layout and to the uuid given in the bind intent. Major and minor are then decoded, and
 * the beacon is stored under a key made of uuid, major and minor. The scan callback writes the
 * shared map and getBeaconList reads it, both under the map's lock.
 */
package tw.net.renneno.hongu.general.plugins;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import tw.net.renneno.hongu.general.Common;

/**
 * Bound by BeaconDetector with a proximity uuid: scans Bluetooth LE while bound and keeps the
 * iBeacons of that uuid, each with its latest rssi.
 */
public class BeaconScanner extends Service {

    private static final String TAG = "BeaconScanner";
    private static final int APPLE_MANUFACTURER_ID = 0x004C;

    private final IBinder binder = new ServiceBinder();
    /**
     * One entry per uuid:major:minor; a repeat sighting replaces the object, refreshing its rssi,
     * while LinkedHashMap keeps the order of first sighting. Entries are never removed while the
     * service lives.
     */
    private final Map<String, JSONObject> beacons = new LinkedHashMap<String, JSONObject>();
    private String uuid = "";
    private BluetoothLeScanner scanner;

    public class ServiceBinder extends Binder {
        public BeaconScanner getService() {
            return BeaconScanner.this;
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            // Records with no manufacturer data under the Apple id, fewer than 23 bytes, or
            // another type prefix are dropped before any parsing.
            byte[] data = record == null ? null : record.getManufacturerSpecificData(APPLE_MANUFACTURER_ID);
            // iBeacon: 0x02 0x15, proximity uuid (16), major (2), minor (2), measured power (1)
            if (data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15) {
                return;
            }
            String beaconUuid = toUuid(data);
            // The comparison ignores case, so the hex case of toUuid does not matter; if the bind
            // intent had no "uuid" extra, uuid is null and equalsIgnoreCase rejects every beacon.
            if (!beaconUuid.equalsIgnoreCase(uuid)) {
                return;
            }
            // Major and minor are big-endian unsigned 16-bit values, e.g. bytes 0x01 0x02 give (1
            // << 8) | 2 = 258; the & 0xFF stops a byte such as 0x80 from being sign-extended to a
            // negative int.
            int major = ((data[18] & 0xFF) << 8) | (data[19] & 0xFF);
            int minor = ((data[20] & 0xFF) << 8) | (data[21] & 0xFF);
            try {
                JSONObject beacon = new JSONObject();
                beacon.put("uuid", beaconUuid);
                beacon.put("major", major);
                beacon.put("minor", minor);
                beacon.put("rssi", result.getRssi());
                synchronized (beacons) {
                    beacons.put(beaconUuid + ":" + major + ":" + minor, beacon);
                }
            } catch (JSONException e) {
                Log.e(TAG, "beacon data error");
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "scan failed: " + errorCode);
        }
    };

    private static String toUuid(byte[] data) {
        String hex = Common.byteArrayToHex(Arrays.copyOfRange(data, 2, 18));
        // Splits the hex text of bytes 2 to 17 at 8, 12, 16 and 20 characters, the dashed
        // 8-4-4-4-12 form of a uuid.
        return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
                + hex.substring(16, 20) + "-" + hex.substring(20);
    }

    @Override
    public IBinder onBind(Intent intent) {
        uuid = intent.getStringExtra("uuid");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Without a Bluetooth adapter or LE scanner no scan starts, but the binder is still
        // returned and the beacon list simply stays empty.
        scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.startScan(scanCallback);
            Log.d(TAG, "scanning for " + uuid);
        }
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
        return super.onUnbind(intent);
    }

    public JSONArray getBeaconList() {
        synchronized (beacons) {
            // A fresh array built under the lock, so a caller never sees the map change while it
            // is being copied.
            return new JSONArray(beacons.values());
        }
    }
}
