/*
 * Plays a Bluetooth LE recorder for the host. advertise() builds its advertising data while it is
 * present and unconnected. The GATT interceptor accepts the app's connection, resets notifications
 * to off and reports the connection on the main looper. Each frame the app writes goes through
 * answer(), and a reply is sent back at once as a characteristic change, but only while the app
 * has notifications enabled. frame() and sums() build and check the two running sums that every
 * frame must bring to zero.
 */
package ae.jalrodor.tclogger;

import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A stand-in of a Bluetooth recorder, for the host: it advertises its service under a name while
 * not connected, accepts a GATT connection, offers its service with a write and a notify
 * characteristic, and answers every valid frame written to it, once notifications are on, with the
 * frame its protocol implies: timecode from its running clock (25 fps, 10:00:00:00 when it was made)
 * with the record flag, meters of two channels and a stereo mix, the file listing (next file, then
 * the current one) and the name, take, scene, notes, circle and track fields of its files. Handle 1
 * is the current file; file handles are 0x100 + take. Recording starts the next take.
 */
final class RecorderDevice {
    static final String[] TRACKS = {"Boom", "Lav"};
    final BluetoothDevice device;
    final BluetoothGattService service = new BluetoothGattService(Recorder.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    final BluetoothGattCharacteristic notify =
            new BluetoothGattCharacteristic(Recorder.NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    final BluetoothGattDescriptor cccd = new BluetoothGattDescriptor(Recorder.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE);
    /**
     * The clock base; answer() counts timecode frames from here.
     */
    final long start = SystemClock.elapsedRealtime();
    String name;
    /**
     * gone makes the interceptor ignore connection attempts and stops advertising; recording is
     * the flag sent with each timecode reply.
     */
    boolean gone, recording;
    int take = 1;              // take of the current file
    BluetoothGatt gatt;        // the app's connection

    RecorderDevice(BluetoothDevice device) {
        this.device = device;
        notify.addDescriptor(cccd);
        service.addCharacteristic(new BluetoothGattCharacteristic(Recorder.WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, PERMISSION_WRITE) {
            @Override public boolean setValue(byte[] frame) { // what the app writes
                // super runs first so the characteristic still holds what was written.
                boolean ok = super.setValue(frame);
                byte[] reply = answer(frame);
                // The reply goes out only after the app has written the enable value to the
                // descriptor.
                if (reply != null && Arrays.equals(cccd.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
                    shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, reply);
                return ok;
            }
        });
        service.addCharacteristic(notify);
        shadowOf(device).setGattConnectionInterceptor(g -> {
            // Leaving without calling back keeps the app's connect attempt waiting.
            if (gone) return; // nobody answers: the attempt stays pending
            gatt = g;
            // Two zero bytes mean notifications are off on every new connection until the app
            // enables them.
            cccd.setValue(new byte[2]);
            shadowOf(g).addDiscoverableService(service);
            shadowOf(g).allowCharacteristicNotification(notify);
            // Posted to the main looper, so the connection is reported after connectGatt has
            // returned.
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(g).notifyConnection(device.getAddress()));
        });
    }

    boolean connected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    void appear(String name) {
        this.name = name;
        gone = false;
    }

    void gone() {
        gone = true;
        disconnect();
    }

    void disconnect() {
        if (connected()) shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    void record(boolean on) {
        // Only a change from off to on starts the next take; calling record(true) twice raises it
        // once.
        if (on && !recording) take++;
        recording = on;
    }

    /** Advertises flags, its name and its service while present and not connected. */
    void advertise(Host h) {
        if (gone || connected()) return;
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        // The length byte counts the type byte, so a three-byte name such as "Rec" gives 4, 9.
        ad.writeBytes(new byte[]{2, 1, 6, (byte) (n.length + 1), 9});
        ad.writeBytes(n);
        // 17 bytes cover the type byte and the 16 bytes of the service UUID, written least
        // significant half first and lowest byte first.
        ad.writeBytes(new byte[]{17, 7});
        long[] halves = {Recorder.SERVICE.getLeastSignificantBits(), Recorder.SERVICE.getMostSignificantBits()};
        for (long half : halves) for (int i = 0; i < 8; i++) ad.write((int) (half >> (8 * i)));
        HostBle.advertise(h, device, -60, ad.toByteArray());
    }

    /** The reply to a frame the app wrote, or null when there is none. */
    byte[] answer(byte[] f) {
        // A valid frame starts A5 00, its length byte equals the total minus 3, it is at least 6
        // bytes long, and both running sums come to zero.
        if (f.length < 6 || (f[0] & 0xFF) != 0xA5 || f[1] != 0 || (f[2] & 0xFF) + 3 != f.length || sums(f, f.length) != 0)
            return null;
        switch (f[3] & 0xFF) {
            case 0x13: { // timecode
                // For example, 2 s after creation gives 50 + 900000 = 900050 frames: frame 0,
                // second 2, minute 0, hour 10.
                long frames = (SystemClock.elapsedRealtime() - start) * 25 / 1000 + 10L * 3600 * 25;
                return frame(new byte[]{(byte) (frames % 25), (byte) (frames / 25 % 60), (byte) (frames / 1500 % 60),
                        (byte) (frames / 90000 % 24), (byte) (recording ? 1 : 0), 0, 0, 0, 0, 0, 0, 0});
            }
            case 0x61: // meters: count, then (full scale, level, peak) per channel, the same for the mix
                // Channel 1 has full scale 200 and level 100, channel 2 has full scale 200 and
                // level 50, and the two mix entries each have full scale 200 and level 150.
                return frame(new byte[]{(byte) 0xF1, 2, (byte) 200, 100, 0, (byte) 200, 50, 0,
                        2, (byte) 200, (byte) 150, 0, (byte) 200, (byte) 150, 0});
            case 0x38: { // listing: payload[4] handles from the next file down
                ByteArrayOutputStream list = new ByteArrayOutputStream();
                list.write(0xF1);
                // For example, with take 1 and a count of 4 in f[8], t runs 2 then 1 and stops at
                // 0, giving two handles.
                for (int t = take + 1; t > take + 1 - f[8] && t > 0; t--) list.writeBytes(new byte[]{(byte) t, 1, 0, 0});
                return frame(list.toByteArray());
            }
            case 0x39: { // a field of a file: handle, field (and track)
                long handle = Recorder.u32(f, 4);
                // Handle 1 maps to the current take and 0x103 maps to take 3; only takes 1 through
                // take + 1 are known, and any other gets a bare F1 reply.
                int t = handle == 1 ? take : (int) handle - 0x100, field = f[8];
                if (t < 1 || t > take + 1) return frame(new byte[]{(byte) 0xF1});
                if (field == 4) return frame(new byte[]{(byte) 0xF1, 0}); // not circled
                String take3 = String.format("%03d", t);
                // For take 3, field 0 gives S1-003.WAV, field 1 gives 003, field 2 gives S1, and
                // field 3 (notes) is empty; field 7 gives the name of track f[9] if it exists, and
                // any other field gives an empty value.
                String v = field == 0 ? "S1-" + take3 + ".WAV" : field == 1 ? take3 : field == 2 ? "S1" : field == 3 ? ""
                        : field == 7 && f[9] < TRACKS.length ? TRACKS[f[9]] : "";
                byte[] s = v.getBytes(StandardCharsets.US_ASCII);
                // One byte longer than needed, so the text ends in a zero byte.
                byte[] body = new byte[s.length + 2];
                body[0] = (byte) 0xF1;
                System.arraycopy(s, 0, body, 1, s.length);
                return frame(body);
            }
            default:
                return null;
        }
    }

    /** A5 FE, the length, the body and the two check bytes that bring both running sums to 0. */
    static byte[] frame(byte[] body) {
        byte[] f = new byte[body.length + 5];
        f[0] = (byte) 0xA5;
        f[1] = (byte) 0xFE;
        f[2] = (byte) (body.length + 2);
        System.arraycopy(body, 0, f, 3, body.length);
        // a is chosen to cancel the second sum and b then cancels the plain sum: after a the sums
        // are s + a and s2 + s + a, so a ≡ −(s + s2) and b ≡ −(s + a), mod 255.
        int n = f.length - 2, s = sums(f, n) & 0xFF, a = (510 - s - (sums(f, n) >> 8)) % 255;
        f[n] = (byte) a;
        f[n + 1] = (byte) ((510 - s - a) % 255);
        return f;
    }

    /** Running sums mod 255 over the first n bytes: the plain one in the low byte, its sum above. */
    static int sums(byte[] f, int n) {
        int s = 0, s2 = 0;
        for (int i = 0; i < n; i++) {
            // Adding 255 leaves a sum unchanged, so a byte of 0xFF counts the same as 0.
            s = (s + (f[i] & 0xFF)) % 255;
            s2 = (s2 + s) % 255;
        }
        return s2 << 8 | s;
    }
}
