/*
 * Watches BLE scan results for a recorder, recognised by its advertised service UUID or by a name
 * that Recorder.matches accepts. The first match posts a connect to the main handler. Searching
 * counts as active while recorder.scanCb is set; a scan failure clears it and reports off together
 * with the error code.
 */
package ae.jalrodor.tclogger;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;

import java.util.List;

/** Scan results for {@link Recorder}: connects the first device that looks like a recorder. */
class RecorderScanCallback extends ScanCallback {
    final Recorder recorder;

    public RecorderScanCallback(Recorder recorder) {
        this.recorder = recorder;
    }

    /**
     * type, the callback type, is not used.
     */
    @Override public void onScanResult(int type, ScanResult r) {
        ScanRecord rec = r.getScanRecord();
        // Name from the advertisement first, then the device's cached name.
        String n = rec != null ? rec.getDeviceName() : null;
        // On newer APIs getName can throw without the connect permission; n then stays null, and
        // only the service UUID can match.
        if (n == null) try { n = r.getDevice().getName(); } catch (SecurityException ignored) {}
        List<ParcelUuid> services = rec != null ? rec.getServiceUuids() : null;
        // Either test alone is enough, so a result with no scan record can still match by its
        // cached name.
        boolean ours = (services != null && services.contains(new ParcelUuid(Recorder.SERVICE)))
                || (n != null && Recorder.matches(n));
        if (!ours || recorder.scanCb == null || recorder.gatt != null) return; // connect exactly one, never two
        // The fixed label is used only for a UUID match, because a name match needs n to be
        // non-null.
        final String found = n != null ? n : "Sound Devices";
        // Connecting runs on the main handler; gatt is checked again there because several results
        // can be posted before the first connect.
        recorder.handler.post(() -> {
            if (recorder.gatt == null) recorder.connect(r.getDevice(), found);
        });
    }

    /**
     * A failed scan ends searching; no retry is scheduled here.
     */
    @Override public void onScanFailed(int code) {
        // Clearing scanCb also makes every later onScanResult return before it connects.
        recorder.scanCb = null;
        recorder.error = "scan failed " + code;
        recorder.status = "off";
        recorder.pushState();
    }
}
