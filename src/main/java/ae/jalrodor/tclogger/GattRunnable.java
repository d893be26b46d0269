package ae.jalrodor.tclogger;

import android.bluetooth.BluetoothGatt;

public final class GattRunnable implements Runnable {
    public GattRunnable (Recorder$2 o, BluetoothGatt gatt, int mode) {
        this.mode = mode;
        this.owner = o;
        this.gatt = gatt;
    }
    public final Recorder$2 owner;
    public final BluetoothGatt gatt;
    public final int mode;

    @Override
    public final void run() {
        // Mode 0 handles an MTU change; every other value handles service discovery, so only 0 is
        // distinguished.
        switch (mode) {
            case 0:
                Recorder$2.handleMtuChanged(this.owner, this.gatt);
                return;
            default:
                Recorder$2.handleServicesDiscovered(this.owner, this.gatt);
                return;
        }
    }
}
