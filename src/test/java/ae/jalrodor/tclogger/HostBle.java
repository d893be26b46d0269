/*
 * Drives the Bluetooth side for Host's script lines. phone() makes the device BLE-capable with the
 * adapter on; line() parses advertise, bluetooth on|off and recorder lines; advertise() hands a
 * built scan result straight to every callback of the app's running scans. The recorder is kept on
 * the Host and made at its first appearance.
 */
package ae.jalrodor.tclogger;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import java.util.HexFormat;

/** The host's Bluetooth lines (see README): advertisements, the adapter switch and the recorder. */
final class HostBle {
    /** The phone has Bluetooth LE, switched on. */
    static void phone(Application app) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
    }

    static BluetoothAdapter adapter(Host h) {
        // Fetched from the app's BluetoothManager on every call, so the current adapter state is
        // always used.
        return ((BluetoothManager) h.app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Runs a Bluetooth line; false when the line is not one. */
    static boolean line(Host h, String line, String[] w) {
        BluetoothAdapter adapter = adapter(h);
        if (w[0].equals("advertise") && w.length == 4) {
            // advertise ADDRESS RSSI HEX, where HEX is the raw advertisement record.
            advertise(h, adapter.getRemoteDevice(w[1]), Integer.parseInt(w[2]), HexFormat.of().parseHex(w[3]));
        } else if (w[0].equals("bluetooth") && w.length == 2 && w[1].matches("on|off")) {
            shadowOf(adapter).setEnabled(w[1].equals("on"));
            // The radio going off drops the recorder's link.
            if (w[1].equals("off") && h.recorder != null) h.recorder.disconnect();
        } else if (w[0].equals("recorder") && w.length >= 2) {
            // The recorder's argument is the rest of the raw line, so it may hold spaces.
            String rest = line.substring(line.indexOf(' ') + 1).trim();
            if (rest.matches("record|stop|gone")) {
                // record, stop and gone need a recorder that has appeared; before that the line is
                // refused.
                if (h.recorder == null) return false;
                if (rest.equals("gone")) h.recorder.gone();
                else h.recorder.record(rest.equals("record"));
            } else {
                // Any other recorder line makes the recorder once, at a fixed address, and later
                // lines reuse it.
                if (h.recorder == null) h.recorder = new RecorderDevice(adapter.getRemoteDevice("5D:00:00:00:00:01"));
                h.recorder.appear(rest);
            }
        } else {
            return false;
        }
        return true;
    }

    /** Delivers one advertisement to every scan the app has running, while the radio is on. */
    static void advertise(Host h, BluetoothDevice device, int rssi, byte[] record) {
        BluetoothAdapter adapter = adapter(h);
        // With the radio off nothing is delivered, and no scan hears anything.
        if (!adapter.isEnabled()) return;
        ScanResult r = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos());
        // Every callback receives the same result object as an all-matches result.
        for (ScanCallback cb : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r);
    }
}
