/*
 * Moves the recorder's GATT callbacks, which arrive off the main thread, onto the recorder's
 * handler, so that one thread reads and writes the recorder's fields. A connect first requests an
 * MTU and then discovers services. Discovery enables notifications with the CCCD write, marks the
 * recorder connected, refills its request queue and starts the three polls. Notifications go to
 * feed, and each write completion clears busy and calls flush so the next queued frame can go out.
 * A disconnect closes the GATT and resets the recorder, and while the recorder is wanted it
 * schedules retry.
 */
package ae.jalrodor.tclogger;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.os.SystemClock;

/** GATT events for {@link Recorder}; each one is handled on the recorder's main-thread handler. */
class RecorderGattCallback extends BluetoothGattCallback {
    /**
     * The recorder these callbacks update; apart from reading its handler, every access happens
     * inside a posted runnable.
     */
    final Recorder recorder;

    public RecorderGattCallback(Recorder recorder) {
        this.recorder = recorder;
    }

    /**
     * st is the GATT status and only appears in the disconnect log. States other than connected
     * and disconnected, such as connecting, fall through both branches and do nothing.
     */
    @Override public void onConnectionStateChange(BluetoothGatt g, int st, int newState) {
        recorder.handler.post(() -> {
            // Events from a closed or replaced GATT object are ignored.
            if (g != recorder.gatt) return;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                try {
                    // If the MTU request cannot be issued, discovery starts at once; otherwise
                    // onMtuChanged starts it.
                    if (!g.requestMtu(185)) g.discoverServices();
                } catch (SecurityException se) { /* permission */ }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Diag.log("recorder", "disconnected " + st);
                // Any failure while closing is swallowed, because the object is dropped on the
                // next line anyway.
                try { g.close(); } catch (Exception ignore) {}
                // Clearing gatt makes later callbacks from this object fail the identity check
                // above, and it lets the polls stop themselves.
                recorder.gatt = null;
                recorder.reset();
                recorder.status = recorder.wanted ? "searching" : "off";
                recorder.pushState();
                // While still wanted, reconnects after 1.5 s.
                if (recorder.wanted) recorder.handler.postDelayed(recorder::retry, 1500);
            }
        });
    }

    /**
     * Answers the requestMtu call in onConnectionStateChange; the negotiated mtu and the status
     * are not used.
     */
    @Override public void onMtuChanged(BluetoothGatt g, int mtu, int st) {
        recorder.handler.post(() -> {
            // Discovery follows the MTU exchange whatever its status.
            try { if (g == recorder.gatt) g.discoverServices(); } catch (SecurityException ignore) {}
        });
    }

    /**
     * st is not checked; the lookup of Recorder.SERVICE alone decides between success and
     * disconnecting.
     */
    @Override public void onServicesDiscovered(BluetoothGatt g, int st) {
        recorder.handler.post(() -> {
            if (g != recorder.gatt) return;
            BluetoothGattService svc = g.getService(Recorder.SERVICE);
            if (svc == null) {
                recorder.error = "No Sound Devices service";
                // Disconnecting leads to STATE_DISCONNECTED, which cleans up and retries while
                // wanted.
                try { g.disconnect(); } catch (SecurityException ignore) {}
                return;
            }
            // getCharacteristic returns null when the service lacks WRITE, and writeChar stores
            // that null as is.
            recorder.writeChar = svc.getCharacteristic(Recorder.WRITE);
            BluetoothGattCharacteristic notify = svc.getCharacteristic(Recorder.NOTIFY);
            // Without the notify characteristic, the status still becomes connected, but
            // notifications are never enabled.
            if (notify != null) {
                try {
                    // Enabling notifications locally only routes them to this callback; the CCCD
                    // write below asks the device to send them.
                    g.setCharacteristicNotification(notify, true);
                    BluetoothGattDescriptor d = notify.getDescriptor(Recorder.CCCD);
                    if (d != null) {
                        // busy holds back queued frames until the descriptor write completes, or
                        // for at most 600 ms.
                        recorder.busy = true; recorder.busyAt = SystemClock.elapsedRealtime();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            // API 33+: the value goes with the write call
                            g.writeDescriptor(d, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        } else {
                            // Before API 33, writeDescriptor takes the value from the descriptor
                            // object, so the value has to be set first.
                            d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            g.writeDescriptor(d);
                        }
                    }
                } catch (SecurityException se) { recorder.status = "denied"; recorder.pushState(); return; }
            }
            // Reached whether or not a descriptor write went out; when the CCCD is missing, busy
            // is left as it was.
            recorder.status = "connected";
            recorder.error = null;
            recorder.pushState();
            // Leftover requests are discarded; the new connection starts with the full set of
            // reads, including all 12 track names.
            recorder.queue.clear();
            // The reads go out in queue order: file, scene, take, the listing, then the track
            // names.
            recorder.queue.add(new Recorder.Request("file", null, null));
            recorder.queue.add(new Recorder.Request("scene", null, null));
            recorder.queue.add(new Recorder.Request("take", null, null));
            recorder.queue.add(new Recorder.Request("list", null, null));
            // Each track index travels as a one-byte payload, from 0 to 11.
            for (int i = 0; i < 12; i++) recorder.queue.add(new Recorder.Request("track", new byte[]{(byte) i}, null));
            // Polls start now; each stops itself once gatt is null.
            recorder.handler.post(recorder.tcPoll);
            recorder.handler.post(recorder.meterPoll);
            // tcPoll and meterPoll run as soon as the handler reaches them; infoPoll first runs 3
            // s later.
            recorder.handler.postDelayed(recorder.infoPoll, 3000);
        });
    }

    /**
     * On API 33+, the value arrives as a parameter and goes to feed uncopied; the older overload
     * below copies it.
     */
    @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v) {
        recorder.handler.post(() -> recorder.feed(v));
    }

    @SuppressWarnings("deprecation") // pre-API-33 callback
    @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
        // API 33+ delivers the value through the three-argument overload
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return;
        // A null value is skipped, so this path never passes null to feed.
        final byte[] v = c.getValue();
        if (v != null) {
            // Copied because the characteristic's value can be overwritten by the next
            // notification before the handler runs.
            final byte[] copy = v.clone();
            recorder.handler.post(() -> recorder.feed(copy));
        }
    }

    @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int st) {
        // Any completion frees the transport; the status is not checked.
        recorder.handler.post(() -> { recorder.busy = false; recorder.flush(); });
    }

    /**
     * Like the descriptor write, each characteristic write completion clears busy whatever st
     * says, and flush may then send the next request.
     */
    @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int st) {
        recorder.handler.post(() -> { recorder.busy = false; recorder.flush(); });
    }
}
