/*
 * Static helpers that write a byte array to a GATT characteristic, without waiting for a response,
 * and to a descriptor, using the overloads that take the value directly.
 */
package ae.jalrodor.tclogger;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public abstract class BluetoothWriter {
    public static int writeCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value) {
        return gatt.writeCharacteristic(ch, value, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    }

    public static void writeDescriptor(BluetoothGatt gatt, BluetoothGattDescriptor desc, byte[] value) {
        gatt.writeDescriptor(desc, value);
    }
}
