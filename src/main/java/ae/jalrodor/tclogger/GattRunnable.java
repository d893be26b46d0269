/*
 * Runs one step for a RecorderGattCallback: mode 0 starts service discovery, and any other mode
 * reports a successful discovery to the owner.
 */
package ae.jalrodor.tclogger;

import android.bluetooth.BluetoothGatt;

public final class GattRunnable implements Runnable {
    public GattRunnable (RecorderGattCallback o, BluetoothGatt gatt, int mode) {
        this.mode = mode;
        this.owner = o;
        this.gatt = gatt;
    }
    public final RecorderGattCallback owner;
    public final BluetoothGatt gatt;
    public final int mode;

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // Skips discovery when the recorder now holds a different gatt; a
                // SecurityException is swallowed.
                try { if (gatt == owner.recorder.gatt) gatt.discoverServices(); } catch (SecurityException ignore) {}
                return;
            default:
                owner.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
                return;
        }
    }
}
