/*
 * Converts a BLE scan result into a timecode JSON string using the native tentaclelib device
 * cache. process pulls manufacturer and 16-bit service data out of the raw advertisement with
 * section and feeds the built advertisement into the cache. It then reads the device back by the
 * same address, so cached state carries across calls. The current timecode is split into hours,
 * minutes, seconds and frames, then range-checked and formatted, and any failure, including a
 * missing native library, yields null.
 */
package ae.jalrodor.tclogger;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import com.garvaren.android.sdk.swig.TentacleAdvertisement;
import com.garvaren.android.sdk.swig.TentacleDevice;
import com.garvaren.android.sdk.swig.tentaclelib;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

final class Tentacle {

    /**
     * False when the native library could not be reached at class load, which makes process return
     * null for every result.
     */
    static final boolean OK;

    static {
        boolean ok = false;
        try {
            tentaclelib.TentacleDeviceCacheGetSize();
            ok = true;
        } catch (Throwable ignore) {
        }
        OK = ok;
    }

    private Tentacle() {
    }

    /**
     * Monotonic seconds since boot, counting deep sleep, used as now for both the disappearance
     * check and the timecode lookup.
     */
    public static double nowSeconds() {
        return SystemClock.elapsedRealtimeNanos() / 1_000_000_000.0;
    }

    /**
     * synchronized because each call feeds and then queries the same static native cache.
     */
    public static synchronized String process(ScanResult result) {
        if (!OK || result.getScanRecord() == null || result.getScanRecord().getBytes() == null) {
            return null;
        }
        try {
            byte[] raw = result.getScanRecord().getBytes();
            byte[] mfg = section(raw, ScanRecord.DATA_TYPE_MANUFACTURER_SPECIFIC_DATA, 0);
            // skip 2 drops the leading 16-bit UUID of the service data, while manufacturer data
            // keeps its first two bytes.
            byte[] svc = section(raw, ScanRecord.DATA_TYPE_SERVICE_DATA_16_BIT, 2);
            String nameStr = result.getScanRecord().getDeviceName();
            // The address bytes identify the device both in the advertisement and in the later
            // lookup, so both must use the same encoding.
            byte[] macBytes = result.getDevice().getAddress().getBytes(StandardCharsets.UTF_8);
            byte[] nameBytes = (nameStr != null ? nameStr : "").getBytes(StandardCharsets.UTF_8);
            TentacleAdvertisement ad = tentaclelib.TentacleAdvertisementInit(mfg, mfg.length, svc, svc.length,
                    (byte) result.getRssi(), result.getTimestampNanos() / 1_000_000_000.0,
                    macBytes, macBytes.length, nameBytes, nameBytes.length);
            if (ad == null || !ad.getValid()) {
                return null;
            }
            tentaclelib.TentacleDeviceCacheProcess(ad);
            TentacleDevice device = tentaclelib.TentacleDeviceCacheGetDeviceForIdentifier(macBytes, macBytes.length);
            if (device == null) {
                return null;
            }
            double now = nowSeconds();
            if (tentaclelib.TentacleDeviceIsSleeping(device)
                    || tentaclelib.TentacleDeviceIsDisappeared(device, now)) {
                return null;
            }
            byte[] buf = new byte[35];
            int len = tentaclelib.TentacleDeviceTimecodeStringAtTimestamp(device, now, buf);
            if (len <= 0) {
                return null;
            }
            String tc = new String(buf, 0, Math.min(len, buf.length), StandardCharsets.US_ASCII).trim();
            // Colon, semicolon and dot all split, so drop-frame 01:02:03;04 and 01:02:03:04 give
            // the same four parts.
            String[] parts = tc.split("[:;.]");
            if (parts.length < 4) {
                return null;
            }
            TentacleAdvertisement info = device.getAdvertisement();
            // fps is read from the device's stored advertisement, not from this scan's.
            int fps = info.getFrameRateInt();
            // Only the hour and frame parts are trimmed; a parse failure anywhere throws and
            // becomes null below.
            int h = Integer.parseInt(parts[0].trim());
            int m = Integer.parseInt(parts[1]);
            int s = Integer.parseInt(parts[2]);
            int f = Integer.parseInt(parts[3].trim());
            // Reject out-of-range frame rates and timecodes.
            if (fps < 23 || fps > 60 || h > 23 || m > 59 || s > 59 || f >= fps) {
                return null;
            }
            // Battery keeps only its low 8 bits, so a byte value reads 0 to 255.
            return "{\"h\":" + h + ",\"m\":" + m + ",\"s\":" + s + ",\"f\":" + f
                    + ",\"fps\":" + fps + ",\"battery\":" + (info.getBattery() & 0xFF)
                    + ",\"df\":" + info.getDropFrame() + ",\"sdk\":true}";
        } catch (Throwable ignore) {
            return null;
        }
    }

    // Joins the data of all AD structures of the given type. Later structures that start with
    // the same two bytes as the first one have those two bytes stripped; finally the first
    // `skip` bytes of the result are dropped.
    private static byte[] section(byte[] payload, int type, int skip) {
        byte key0 = (byte) 0xFF;
        byte key1 = (byte) 0xFF;
        boolean keyed = false;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < payload.length) {
            int sectionLen = payload[i] & 0xFF;
            // A length of 0 or 1 stops parsing, so any structures after it are skipped.
            if (sectionLen <= 1) {
                break;
            }
            int start = i + 2;
            int end = start + sectionLen - 1;
            // A structure that runs past the buffer ends parsing, and data already collected is
            // kept.
            if (end > payload.length) {
                break;
            }
            int sectionType = payload[i + 1] & 0xFF;
            if (sectionType == type) {
                int strip = 0;
                if (!keyed) {
                    keyed = true;
                    if (end - start >= 2) {
                        key0 = payload[start];
                        key1 = payload[start + 1];
                    }
                } else if (end - start < 2 || !(payload[start] == key0 && payload[start + 1] == key1)) {
                    strip = 0;
                } else {
                    // Example: first data AA BB 01 and later AA BB 02 03 collect AA BB 01 02 03,
                    // and skip 2 then leaves 01 02 03.
                    strip = 2;
                }
                out.write(payload, start + strip, end - start - strip);
            }
            i += 1 + sectionLen;
        }
        byte[] result = out.toByteArray();
        // For example, 5 collected bytes with skip 2 leave the last 3. A result no longer than
        // skip becomes empty.
        if (skip > 0) {
            if (result.length <= skip) {
                return new byte[0];
            }
            byte[] trimmed = new byte[result.length - skip];
            System.arraycopy(result, skip, trimmed, 0, trimmed.length);
            return trimmed;
        }
        return result;
    }
}
