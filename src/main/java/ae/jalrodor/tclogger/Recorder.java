/*
 * Talks to a recorder over a BLE GATT link: it finds a device by name, connects, and then keeps
 * timecode, meter levels and file metadata current, reporting all of it as one JSON string through
 * the push consumer. Outgoing frames pass through send(), which filters opcodes, into the out
 * queue that flush() writes one at a time. Metadata reads go through the Request queue, where
 * pump() keeps at most one pending and answer() or acknowledged() applies the reply matched by its
 * kind. Incoming bytes enter feed(), which cuts A5 frames for handle() to route to timecode,
 * meter, reply or acknowledgement parsing. The polls, retries and delayed pushes all run on one
 * main-looper Handler, and each poll stops rescheduling once gatt is null.
 */
package ae.jalrodor.tclogger;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sound Devices recorder (MixPre / Scorpio) over BLE GATT: timecode, meters
 * and file metadata, pushed out as a JSON state string.
 *
 * Lifecycle: start() while the app needs the recorder; stop() to release it.
 * While wanted, a lost connection is retried automatically.
 */
final class Recorder {

    final Context ctx;
    /**
     * Every delayed task (polls, retries, throttled pushes, flush retries) is posted here, so
     * stop() can cancel all of them with a single removeCallbacksAndMessages(null).
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    final Consumer<String> push;               // receives the state JSON

    boolean wanted;                            // start() asked for the recorder
    BluetoothGatt gatt;
    String deviceName;
    String status = OFF;                       // off|searching|connecting|connected|denied|bt-off
    /**
     * Set only by timecode frames that pass the range check in handle(); reset() clears it.
     */
    String label;                              // last timecode, null until one arrives
    boolean recording;
    /**
     * Each level is a raw byte divided by 200 and capped at 1, so a byte of 150 gives 0.75;
     * meters() replaces the array instead of changing it.
     */
    float[] channels = {};                     // per-channel meter, 0..1
    /**
     * Either two values or empty, depending on the mix count byte of the last meter frame.
     */
    float[] mix = {};

    String fileName, scene, take, error;
    /**
     * Keyed by track index from track replies; the TreeMap hands them to map() in ascending order.
     */
    final TreeMap<Integer, String> tracks = new TreeMap<>();

    // metadata of the next file the recorder will write
    long currentHandle = 1;                    // handle of the current file in the listing
    /**
     * While null, bytesFor() returns null for "set" and "next", and pump() then discards those
     * requests instead of keeping them.
     */
    Long nextHandle;                           // null = listing unknown
    String nextFileName, nextScene, nextTake, nextNotes;
    /**
     * Cleared whenever a listing reports a different next handle, so names from an older file do
     * not linger.
     */
    final TreeMap<Integer, String> nextTracks = new TreeMap<>();
    /**
     * Added to the JSON only once it is non-null.
     */
    Boolean lastCircled;                       // circle flag of the current file, null until read

    // state of a settings write, confirmed by read-back
    String write = "idle";                     // idle|sending|confirmed|failed
    String writeMsg = "";
    /**
     * infoPoll fails a write that has been "sending" for more than 4000 ms after this time.
     */
    long writeStarted;
    /** kind -> expected readback value; removed as confirmed, the write is confirmed when empty */
    final Map<String, String> expected = new LinkedHashMap<>();

    // state pushes are throttled to one per 100 ms
    long lastPush;
    /**
     * Keeps pushSoon() from posting more than one delayed push; stop() clears it after removing
     * the posted task.
     */
    boolean pushQueued;

    // ---- transport state --------------------------------------------------
    // Requests are queued; one is sent at a time and the reply is matched
    // by the KIND of the pending request.
    BluetoothGattCharacteristic writeChar;
    /**
     * Holds bytes of a frame that is not yet complete; feed() drops the content once it passes 256
     * bytes.
     */
    final ArrayList<Byte> buf = new ArrayList<>();
    /**
     * Raw frames waiting for flush(); poll frames are deduplicated by reference in send().
     */
    final ArrayDeque<byte[]> out = new ArrayDeque<>();
    /**
     * Marks one write in flight; flush() treats it as stale 600 ms after busyAt.
     */
    boolean busy;
    long busyAt;
    final ArrayDeque<Request> queue = new ArrayDeque<>();
    /**
     * The request whose reply is awaited; answer() and acknowledged() decide what a reply means
     * from its kind.
     */
    Request pending;
    /**
     * pump() gives up on a pending request once it is 1000 ms old.
     */
    long pendingAt;

    static final UUID SERVICE = UUID.fromString("91A7B1C3-F9D5-4679-9D26-E134067591FB");
    static final UUID NOTIFY  = UUID.fromString("5049F187-3415-4E2D-BAD5-00BE79793D27");
    static final UUID WRITE   = UUID.fromString("E66F3AA8-E06B-4B7D-A77E-3AA08EBB3F7F");
    /**
     * Standard Client Characteristic Configuration descriptor, the one written to switch
     * notifications on.
     */
    static final UUID CCCD    = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Opcodes send() lets through; any other frame is dropped and logged.
    static final int[] ALLOWED = {0x13, 0x38, 0x39, 0x61};
    /**
     * send() compares poll frames by reference, so callers must pass this constant and not an
     * equal copy.
     */
    static final byte[] GET_TC = bytes(0xA5, 0, 3, 0x13, 0x94, 0xAF);
    static final byte[] GET_METERS = bytes(0xA5, 0, 4, 0x61, 0x03, 0xE3, 0x0E);
    // precomputed check bytes of the track-name read, indexed by track
    static final int[][] TRACK_CSUM = {
        {0xAA,0x65},{0xA8,0x66},{0xA6,0x67},{0xA4,0x68},{0xA2,0x69},{0xA0,0x6A},
        {0x9E,0x6B},{0x9C,0x6C},{0x9A,0x6D},{0x98,0x6E},{0x96,0x6F},{0x94,0x70}
    };

    /**
     * Asks for timecode every 200 ms; unlike meterPoll it does not call pump().
     */
    final Runnable tcPoll = new Runnable() {
        @Override public void run() {
            if (gatt == null) return;
            send(GET_TC);
            handler.postDelayed(this, 200);
        }
    };

    /**
     * Besides meters every 150 ms, this also drives pump(), so the request queue advances even
     * when a reply never comes.
     */
    final Runnable meterPoll = new Runnable() {
        @Override public void run() {
            if (gatt == null) return;
            send(GET_METERS);
            pump();
            handler.postDelayed(this, 150);
        }
    };

    // background reads, every few seconds
    final Runnable infoPoll = new Runnable() {
        @Override public void run() {
            if (gatt == null) return;
            // Each read is added unless a request of the same kind and param is already queued;
            // the pending request is not checked.
            for (String k : new String[] {REQ_FILE, REQ_SCENE, REQ_TAKE, REQ_LIST}) {
                Request r = new Request(k, null, null);
                boolean queued = false;
                for (Request q : queue) if (q.same(r)) queued = true;
                if (!queued) queue.add(r);
            }
            // a write that got no answer must not spin forever: the readback is
            // our only positive confirmation
            if ("sending".equals(write) && SystemClock.elapsedRealtime() - writeStarted > 4000) {
                expected.clear();
                write = "failed";
                writeMsg = "No confirmation from the recorder.";
                pushState();
            }
            // Reschedules every 3000 ms for as long as gatt is set.
            handler.postDelayed(this, 3000);
        }
    };

    /**
     * Keeps the application context, which outlives any single Activity that creates the recorder.
     */
    public Recorder(Context context, Consumer<String> push) {
        ctx = context.getApplicationContext();
        this.push = push;
    }

    /**
     * Case-insensitive substring test using Locale.ROOT, so "MixPre-6 II" matches; a null name
     * throws, which is why start() checks for null first.
     */
    public static boolean matches(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        return n.contains("mixpre") || n.contains("sound devices") || n.contains("scorpio");
    }

    // ---- lifecycle --------------------------------------------------------

    public void start() {
        // Set before anything else so retry() keeps trying while the adapter is off.
        wanted = true;
        // Already connected or connecting: only repeat the current state.
        if (gatt != null) { pushState(); return; }
        BluetoothManager mgr = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = mgr == null ? null : mgr.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            status = "bt-off";
            pushState();
            // With Bluetooth off, start() runs again in 3 s through retry(), which stops once
            // wanted is false.
            handler.postDelayed(this::retry, 3000);
            return;
        }
        try {
            // a recorder already connected to the phone is picked up directly
            List<BluetoothDevice> connected =
                    mgr.getConnectedDevices(BluetoothProfile.GATT);
            // Devices already connected over GATT are checked first; the first with a matching
            // name is used without scanning.
            for (BluetoothDevice d : connected) {
                String n = d.getName();
                if (n != null && matches(n)) { connect(d, n); return; }
            }
            BluetoothLeScanner scan = adapter.getBluetoothLeScanner();
            if (scan == null) { // BT on but no LE scanner
                status = "bt-off";
                pushState();
                return;
            }
            // Any earlier scan is stopped before its callback is replaced, so only one scan runs
            // at a time.
            stopScan();
            scanCb = new RecorderScanCallback(this);
            // A null filter list lets every advertisement reach the scan callback, which is left
            // to pick the recorder.
            scan.startScan(null, new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCb);
            status = "searching";
            pushState();
        } catch (SecurityException se) {
            // A missing Bluetooth permission ends in "denied" with no retry scheduled.
            status = DENIED;
            pushState();
        }
    }

    public void stopScan() {
        // Nothing to stop when no scan was started by start().
        if (scanCb == null) return;
        try {
            BluetoothLeScanner s = ((BluetoothManager) ctx
                    .getSystemService(Context.BLUETOOTH_SERVICE))
                    .getAdapter().getBluetoothLeScanner();
            if (s != null) s.stopScan(scanCb);
        } catch (Exception ignore) { /* adapter off */ }
        scanCb = null;
    }

    /**
     * Non-null only while a scan started by start() runs.
     */
    ScanCallback scanCb;

    /**
     * Direct connection (autoConnect false) over the LE transport; any running scan is stopped
     * first.
     */
    public void connect(BluetoothDevice device, String name) {
        stopScan();
        deviceName = name;
        status = "connecting";
        pushState();
        Diag.log("recorder", "connect " + name);
        try {
            // gatt is set at once, before the link is up, so start() and retry() will not scan
            // again meanwhile.
            gatt = device.connectGatt(ctx, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } catch (SecurityException se) {
            status = DENIED;
            pushState();
        }
    }

    /** Starts again if the recorder is still wanted and not connected. */
    public void retry() {
        // Does nothing after stop() or while a connection object exists.
        if (wanted && gatt == null) start();
    }

    /** Releases the recorder: stops scanning and polling and closes the connection. */
    public void stop() {
        wanted = false;
        stopScan();
        // Cancels the polls, pending retries and delayed pushes together.
        handler.removeCallbacksAndMessages(null);
        pushQueued = false;
        if (gatt != null) {
            // disconnect() drops the link and close() releases the client; gatt is nulled even if
            // that throws.
            try { gatt.disconnect(); gatt.close(); } catch (SecurityException ignore) {}
            gatt = null;
        }
        reset();
        status = OFF;
        pushState();
    }

    /**
     * Clears the transport and live values but keeps fileName, scene, take, tracks, the next-file
     * strings and lastCircled, so they stay shown until overwritten; a null nextHandle reports
     * next.ready as false.
     */
    public void reset() {
        out.clear();
        queue.clear();
        buf.clear();
        busy = false;
        pending = null;
        writeChar = null;
        nextHandle = null;
        expected.clear();
        label = null;
        recording = false;
        channels = mix = new float[]{};
        if ("sending".equals(write)) write = "idle"; // device gone: what really happened is unknown
    }

    // ---- gatt -------------------------------------------------------------

    final BluetoothGattCallback gattCallback = new RecorderGattCallback(this);

    // ---- commands ---------------------------------------------------------

    public void send(byte[] data) {
        // Frames must begin with the 0xA5 sync byte and reach the opcode at index 3.
        if (data.length < 4 || (data[0] & 0xFF) != 0xA5) return; // not a framed command
        int cmd = data[3] & 0xFF;
        boolean allowed = false;
        // Only opcodes listed in ALLOWED go out; anything else is logged and dropped.
        for (int a : ALLOWED) if (a == cmd) { allowed = true; break; }
        if (!allowed) { Diag.log("recorder", "BLOCKED opcode " + cmd); return; }
        // keep at most one of each poll request waiting in the output queue
        if (data == GET_TC || data == GET_METERS) {
            for (byte[] queued : out) if (queued == data) return;
        }
        out.add(data);
        flush();
    }

    public void flush() {
        // a write that got no callback within 600 ms no longer blocks the queue
        if (busy && SystemClock.elapsedRealtime() - busyAt > 600) busy = false;
        // Writes wait for a connection, the write characteristic and a free slot.
        if (busy || gatt == null || writeChar == null || out.isEmpty()) return;
        byte[] data = out.poll();
        try {
            boolean ok;
            // From Android 13 the write call returns a status code; older versions set the value
            // on the characteristic object and return a boolean.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ok = gatt.writeCharacteristic(writeChar, data,
                        BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) == BluetoothStatusCodes.SUCCESS;
            } else {
                writeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                writeChar.setValue(data);
                ok = gatt.writeCharacteristic(writeChar);
            }
            // On refusal the frame goes back to the head of out and is retried in 30 ms, keeping
            // the frame order.
            if (ok) { busy = true; busyAt = SystemClock.elapsedRealtime(); }
            else { out.addFirst(data); handler.postDelayed(new Runnable() { @Override public void run() { flush(); } }, 30); }
        } catch (SecurityException se) {
            status = DENIED;
            pushState();
        }
    }

    /** Sends the next queued request once no reply is pending (or the pending one is older than 1 s). */
    public void pump() {
        // Example: a request sent at t=0 with no reply still blocks at t=900 but is dropped at
        // t=1000 and the next one goes out.
        if (pending != null && SystemClock.elapsedRealtime() - pendingAt < 1000) return;
        pending = null;
        // Requests whose bytesFor() is null are consumed and lost; the loop stops after the first
        // one that is sent.
        while (!queue.isEmpty() && gatt != null && writeChar != null) {
            Request r = queue.poll();
            byte[] data = bytesFor(r);
            if (data != null) {
                pending = r;
                pendingAt = SystemClock.elapsedRealtime();
                send(data);
                break;
            }
        }
    }

    /** Wire bytes for a request, or null when it cannot be sent yet. */
    public byte[] bytesFor(Request r) {
        // Example for "set": payload is the 4-byte little-endian next handle, the param bytes, the
        // ASCII value and a closing NUL.
        switch (r.kind) {
            case "set":
                return nextHandle != null
                        ? frame(0x3A, cat(le(nextHandle), r.param,
                                r.value.getBytes(StandardCharsets.US_ASCII), new byte[]{0}))
                        : null;
            case REQ_FILE:
                // Fixed bytes equal frame(0x39, handle 1 little-endian plus field 0); take and
                // scene below use fields 1 and 2 the same way.
                return bytes(0xA5, 0, 8, 0x39, 1, 0, 0, 0, 0, 0xB0, 0x67);
            case REQ_LIST:
                return frame(0x38, bytes(1, 0, 0, 0, 2));
            case "next":
                // Reads one field of the next file: param is the field byte, or 7 followed by a
                // track index.
                return nextHandle != null ? frame(0x39, cat(le(nextHandle), r.param)) : null;
            case REQ_TAKE:
                return bytes(0xA5, 0, 8, 0x39, 1, 0, 0, 0, 1, 0xAE, 0x68);
            case REQ_SCENE:
                return bytes(0xA5, 0, 8, 0x39, 1, 0, 0, 0, 2, 0xAC, 0x69);
            case REQ_TRACK: {
                // The track byte indexes TRACK_CSUM, so only 0 to 11 work; any other value throws
                // ArrayIndexOutOfBoundsException.
                byte track = r.param[0];
                int[] cs = TRACK_CSUM[track];
                return bytes(0xA5, 0, 9, 0x39, 1, 0, 0, 0, 7, track, cs[0], cs[1]);
            }
            case "getCircle":
                // Field 4 of the current file's handle holds the circle flag read by answer().
                return frame(0x39, cat(le(currentHandle), new byte[]{4}));
            default:
                // Any other kind, including "circle", has no bytes here, so pump() discards it.
                return null;
        }
    }

    // ---- incoming ---------------------------------------------------------

    /** Collects notification bytes and hands every complete A5 frame to handle(). */
    public void feed(byte[] data) {
        // Frames start with 0xA5 and byte 2 counts the bytes after it, so a frame is that count
        // plus 3 long.
        for (byte b : data) buf.add(b);
        while (true) {
            int start = buf.indexOf((byte) 0xA5);
            // No sync byte anywhere: everything buffered is noise and is dropped.
            if (start < 0) {
                buf.clear();
                break;
            }
            // Bytes in front of the sync byte are dropped.
            if (start > 0) buf.subList(0, start).clear();
            if (buf.size() < 3) break;
            // Example: a length byte of 0x0E gives 17 bytes, the size of a timecode frame.
            int len = (buf.get(2) & 0xFF) + 3;
            if (buf.size() < len) break;
            byte[] pkt = new byte[len];
            for (int i = 0; i < len; i++) pkt[i] = buf.get(i);
            buf.subList(0, len).clear();
            handle(pkt);
        }
        // A leftover partial frame longer than 256 bytes is dropped.
        if (buf.size() > 256) buf.clear();
    }

    public void handle(byte[] pkt) {
        int length = pkt.length;
        // timecode frame
        if (length == 17 && (pkt[1] & 0xFF) == 0xFE && (pkt[2] & 0xFF) == 0x0E) {
            // Bytes 3 to 6 carry frames, seconds, minutes and hours in that order.
            int frames = pkt[3] & 0xFF;
            int seconds = pkt[4] & 0xFF;
            int minutes = pkt[5] & 0xFF;
            int hours = pkt[6] & 0xFF;
            // Frames outside these ranges fall through to the checks below.
            if (hours < 24 && minutes < 60 && seconds < 60 && frames < 61) {
                boolean now = false;
                // Any non-zero byte among bytes 7 to 14 counts as recording.
                for (int i = 7; i < 15; i++) if (pkt[i] != 0) now = true;
                String tc = String.format(Locale.US, "%02d:%02d:%02d:%02d", hours, minutes, seconds, frames);
                boolean changed = now != recording;
                label = tc;
                recording = now;
                // When recording starts or stops, the listing and file name are read again; after
                // a stop, the circle flag of the current file is read as well.
                if (changed) {
                    queue.add(new Request(REQ_LIST, null, null));
                    queue.add(new Request(REQ_FILE, null, null));
                    if (!now) queue.add(new Request("getCircle", null, null));
                }
                // Pushes at once when the recording state changed, otherwise under the 100 ms
                // throttle.
                pushSoon(changed);
                return;
            }
        }
        // reply to a read (or a meter frame)
        if (length >= 6 && (pkt[1] & 0xFF) == 0xFE && (pkt[3] & 0xFF) == 0xF1) {
            // Meter frames share this header, so they are tried first.
            if (meters(pkt)) {
                pushSoon(false);
                return;
            }
            // The payload drops the 4 header bytes and the 2 check bytes; a 10-byte frame gives 4
            // bytes.
            byte[] payload = new byte[length - 6];
            System.arraycopy(pkt, 4, payload, 0, payload.length);
            answer(payload);
            return;
        }
        // acknowledgement of a write
        if (length >= 7 && (pkt[1] & 0xFF) == 0xFE && (pkt[3] & 0xFF) == 0xF0) {
            // Byte 4 is the result code; 0 means accepted.
            acknowledged(pkt[4] & 0xFF);
        }
    }

    /** Parses a meter frame into channels and mix; false when the frame is not one. */
    public boolean meters(byte[] pkt) {
        // Byte 4 is the channel count, taken only from 1 to 32, and byte 5 must equal 200.
        int n = pkt[4] & 0xFF;
        if (n > 0 && n <= 32) {
            int base = n * 3;
            int mixAt = base + 5;
            // Example with n=2: base is 6, levels are at bytes 6 and 9, the mix count at byte 11,
            // mix levels at 13 and 16, and the frame needs at least 20 bytes.
            if (pkt.length >= base + 14 && (pkt[5] & 0xFF) == 200) {
                float[] levels = new float[n];
                for (int i = 0; i < n; i++) levels[i] = Math.min((pkt[i * 3 + 6] & 0xFF) / 200f, 1f);
                channels = levels;
                float[] mixLevels;
                // Only a mix count of 2 yields mix levels; any other count empties mix.
                if ((pkt[mixAt] & 0xFF) == 2) {
                    mixLevels = new float[2];
                    mixLevels[0] = Math.min((pkt[base + 7] & 0xFF) / 200f, 1f);
                    mixLevels[1] = Math.min((pkt[base + 10] & 0xFF) / 200f, 1f);
                } else {
                    mixLevels = new float[0];
                }
                mix = mixLevels;
                return true;
            }
        }
        return false;
    }

    /** Applies the reply to the pending request. */
    public void answer(byte[] reply) {
        // pending is taken and cleared first; a reply with no request pending is ignored.
        Request p = pending;
        if (p == null) return;
        pending = null;
        // s is null for an empty or non-printable reply.
        String s = str(reply);
        switch (p.kind) {
            case REQ_FILE:
                if (s != null) fileName = s;
                break;
            case REQ_LIST: {
                // The reply is a list of 4-byte little-endian handles: the first is the next file,
                // the second the current one.
                int count = reply.length / 4;
                if (count > 1) currentHandle = u32(reply, 4);
                if (count > 0) {
                    long handle = u32(reply, 0);
                    // A new next handle clears the next-file tracks and queues all 12 track-name
                    // reads.
                    if (nextHandle == null || nextHandle != handle) {
                        nextHandle = handle;
                        nextTracks.clear();
                        for (int t = 0; t < 12; t++) queue.add(new Request("next", new byte[]{7, (byte) t}, null));
                    }
                    // File, take, scene and notes of the next file are re-read after every
                    // listing, skipping any already queued.
                    for (int k = 0; k <= 3; k++) {
                        Request r = new Request("next", new byte[]{(byte) k}, null);
                        boolean queued = false;
                        for (Request q : queue) if (q.same(r)) queued = true;
                        if (!queued) queue.add(r);
                    }
                }
                break;
            }
            case "next": {
                // An empty reply stores "" for scene, take, notes and tracks, while the file name
                // keeps its previous value.
                if (s == null) s = "";
                String key = keyOf(p.param);
                if (key.equals("file")) {
                    if (!s.isEmpty()) nextFileName = s;
                } else if (key.equals("scene")) {
                    nextScene = s;
                } else if (key.equals("take")) {
                    nextTake = s;
                } else if (key.equals("notes")) {
                    nextNotes = s;
                } else {
                    // Track replies are keyed by param[1], the track index.
                    nextTracks.put(p.param.length > 1 ? p.param[1] & 0xFF : 0, s);
                }
                // The key, e.g. "track:3", matches what keyOf() gives, which is also the key used
                // in expected.
                confirm(key, s);
                break;
            }
            case REQ_TAKE:
                if (s != null) take = s;
                break;
            case REQ_SCENE:
                if (s != null) scene = s;
                break;
            case REQ_TRACK:
                tracks.put((int) p.param[0], s == null ? "" : s);
                break;
            case "getCircle":
                // The first reply byte being non-zero means circled; an empty reply counts as not
                // circled.
                lastCircled = reply.length > 0 && reply[0] != 0;
                confirm("circle", lastCircled ? "1" : "0");
                break;
            default:
                break;
        }
        // Every reply triggers a push and sends the next queued request, so reads run back to
        // back.
        pushState();
        pump();
    }

    /** Handles the recorder's acknowledgement of a set or circle write; code 0 = accepted. */
    public void acknowledged(int code) {
        // Acknowledgements for other kinds are ignored and leave pending unchanged.
        Request p = pending;
        if (p != null && (p.kind.equals("set") || p.kind.equals("circle"))) {
            pending = null;
            // A refusal fails the whole write and drops every queued set and circle request.
            if (code != 0) {
                expected.clear();
                write = "failed";
                writeMsg = "Recorder refused the change (code " + code + ").";
                queue.removeIf(q -> q.kind.equals("set") || q.kind.equals("circle"));
            } else if (p.kind.equals("circle")) {
                // addFirst puts the read-back ahead of queued polls.
                queue.addFirst(new Request("getCircle", null, null));
            } else {
                // read the value back; take and scene also change the file name
                queue.addFirst(new Request("next", p.param, null));
                byte b = p.param[0];
                // Take (1) and scene (2) also re-read the file name (0) at the end of the queue.
                if (b == 1 || b == 2) queue.add(new Request("next", new byte[]{0}, null));
            }
            pushState();
            pump();
        }
    }

    /** Compares a read-back value with the one that was written. */
    public void confirm(String key, String value) {
        // Keys no write is waiting for are ignored.
        String want = expected.get(key);
        if (want == null) return;
        // A matching value removes one key; any mismatch fails the whole write.
        if (want.equals(value)) {
            expected.remove(key);
        } else {
            expected.clear();
            write = "failed";
            writeMsg = "Recorder kept \"" + value + "\" instead of \"" + want + "\".";
        }
        // Confirmed only once every expected key has matched while the write is still "sending".
        if (expected.isEmpty() && "sending".equals(write)) {
            write = "confirmed";
            // Example: scene "S12" and take "003" give "S12-003.WAV".
            writeMsg = (nextScene == null ? "" : nextScene) + "-"
                    + (nextTake != null ? nextTake : "") + ".WAV";
        }
    }

    // ---- state ------------------------------------------------------------

    /** Pushes now when asked to, otherwise at most once per 100 ms. */
    public void pushSoon(boolean now) {
        // Example: last push at t=1000 and a call at t=1040 give since=40, so one push is posted
        // 60 ms later; further calls before then just return.
        long t = SystemClock.elapsedRealtime();
        if (!now) {
            long since = t - lastPush;
            if (since < 100) {
                if (!pushQueued) {
                    pushQueued = true;
                    handler.postDelayed(() -> {
                        pushQueued = false;
                        pushState();
                    }, 100 - since);
                }
                return;
            }
        }
        pushState();
    }

    public void pushState() {
        // lastPush is updated here, so direct calls also reset the throttle window.
        lastPush = SystemClock.elapsedRealtime();
        try {
            JSONObject o = new JSONObject();
            o.put("status", status);
            // org.json's put with a null value removes the key, so fields still unknown, such as
            // device or tc, are left out.
            o.put("device", deviceName);
            o.put("tc", label);
            o.put("recording", recording);
            o.put("fileName", fileName);
            o.put("scene", scene);
            o.put("take", take);
            o.put("error", error);
            JSONArray ch = new JSONArray();
            for (float f : channels) ch.put(f);
            o.put("channels", ch);
            JSONArray mx = new JSONArray();
            for (float f : mix) mx.put(f);
            o.put("mix", mx);
            o.put("tracks", map(tracks));
            JSONObject next = new JSONObject();
            next.put("ready", nextHandle != null);
            next.put("fileName", nextFileName);
            next.put("scene", nextScene);
            next.put("take", nextTake);
            next.put("notes", nextNotes);
            next.put("tracks", map(nextTracks));
            o.put("next", next);
            if (lastCircled != null) o.put("lastCircled", lastCircled);
            o.put("write", write);
            o.put("writeMsg", writeMsg);
            push.accept(o.toString());
        } catch (JSONException e) {}
    }

    // ---- meta read/write --------------------------------------------------

    private static final String REQ_FILE = "file";
    private static final String REQ_SCENE = "scene";
    private static final String REQ_TAKE = "take";
    private static final String REQ_LIST = "list";
    private static final String REQ_TRACK = "track";

    private static final String CONNECTED = "connected";
    private static final String OFF = "off";
    private static final String DENIED = "denied";

    /** A queued GATT request awaiting its reply. */
    public static final class Request {
        /**
         * value is used only by "set" requests.
         */
        final String kind; final byte[] param; final String value;
        public Request(String kind, byte[] param, String value) {
            this.kind = kind; this.param = param; this.value = value;
        }
        /**
         * value is not compared, so two sets of the same field count as the same request.
         */
        public boolean same(Request o) {
            return kind.equals(o.kind) && Arrays.equals(param, o.param);
        }
    }

    public String save(JSONObject patch) { return "Read-only"; }

    /** Key of a "next" parameter: file, take, scene, notes, circle or track:N. */
    public static String keyOf(byte[] param) {
        // Example: {7, 3} gives "track:3"; param() maps that key back.
        switch (param[0]) {
            case 0: return "file";
            case 1: return "take";
            case 2: return "scene";
            case 3: return "notes";
            case 4: return "circle";
            default: return "track:" + (param.length > 1 ? param[1] & 0xFF : 0);
        }
    }

    /** Parameter bytes for a key as returned by keyOf (file, take, notes, scene, track:N). */
    public static byte[] param(String key) {
        switch (key) {
            case "file":
                return new byte[]{0};
            case "take":
                return new byte[]{1};
            case "notes":
                return new byte[]{3};
            case "scene":
                return new byte[]{2};
            default:
                // Keys other than the four names must be "track:N"; the number is parsed after the
                // six-character prefix.
                return new byte[]{7, (byte) Integer.parseInt(key.substring(6))};
        }
    }

    /** ASCII text up to the first NUL; null when empty or not printable. */
    public static String str(byte[] data) {
        // Example: bytes 'S','1',0,'x' give "S1".
        int len = 0;
        while (len < data.length && data[len] != 0) len++;
        if (len == 0) return null;
        for (int i = 0; i < len; i++) {
            int c = data[i] & 0xFF;
            // Any byte outside 32 to 126 makes the whole reply null.
            if (c < 32 || c > 126) return null;
        }
        return new String(data, 0, len, StandardCharsets.US_ASCII);
    }

    /** Little-endian unsigned 32-bit value at offset. */
    public static long u32(byte[] data, int offset) {
        // Masking with 0xFFL keeps sign bits out; bytes 02 01 00 00 give 258.
        return (data[offset] & 0xFFL) | (data[offset + 1] & 0xFFL) << 8
                | (data[offset + 2] & 0xFFL) << 16 | (data[offset + 3] & 0xFFL) << 24;
    }

    /** Cleaned value for a field, or a message starting with "!" when it is not accepted. */
    public static String validate(String value, String kind) {
        // A null value is treated as empty.
        String v = value == null ? "" : value.trim();
        if (kind.equals("take")) {
            int n;
            try {
                n = Integer.parseInt(v);
            } catch (Exception e) {
                return "!Take must be a number from 1 to 999.";
            }
            // parseInt accepts "+5", but the digits-only pattern rejects it; "7" becomes "007",
            // while "0" and "1000" fail.
            if (n >= 1 && n <= 999 && v.matches("[0-9]+")) return String.format(Locale.US, "%03d", n);
            return "!Take must be a number from 1 to 999.";
        }
        if (kind.equals("notes")) {
            if (v.length() > 64) return "!Notes are longer than 64 characters.";
            // Notes may be empty but must be printable ASCII of at most 64 characters.
            return !v.matches("[\\x20-\\x7E]*") ? "!Notes: use only Latin letters, digits and punctuation." : v;
        }
        // Any kind other than take, notes and scene is checked and named as a track name.
        String what = kind.equals("scene") ? "Scene" : "Track name";
        if (v.isEmpty()) return "!" + what + " is empty.";
        if (v.length() > 16) return "!" + what + " is longer than 16 characters.";
        return !v.matches(kind.equals("track") ? "[A-Za-z0-9 _-]+" : "[A-Za-z0-9_]+")
                ? "!" + what + ": use only Latin letters, digits and _ (track names also space and -)." : v;
    }

    /** Wraps a payload as A5 00 <len> <cmd> <payload> <check bytes>. */
    public static byte[] frame(int cmd, byte[] payload) {
        // The length byte, 3 plus the payload, counts the opcode and the two check bytes.
        byte[] f = new byte[6 + payload.length];
        f[0] = (byte) 0xA5; f[1] = 0;
        f[2] = (byte) (3 + payload.length); f[3] = (byte) cmd;
        System.arraycopy(payload, 0, f, 4, payload.length);
        // Example: frame(0x39, handle 1 plus field 0) gives A5 00 08 39 01 00 00 00 00 B0 67, the
        // fixed file-name read.
        byte[] cs = checksum(f, 4 + payload.length);
        f[4 + payload.length] = cs[0];
        f[5 + payload.length] = cs[1];
        return f;
    }

    public static byte[] bytes(int... v) {
        byte[] r = new byte[v.length];
        // Keeps only the low 8 bits of each int.
        for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
        return r;
    }

    public static byte[] cat(byte[]... parts) {
        // Total length is summed first so the result is allocated once.
        int n = 0; for (byte[] p : parts) n += p.length;
        byte[] r = new byte[n]; int o = 0;
        for (byte[] p : parts) { System.arraycopy(p, 0, r, o, p.length); o += p.length; }
        return r;
    }

    public static byte[] le(long v) {
        // Low 32 bits, little-endian; 258 gives 02 01 00 00.
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    public static JSONObject map(TreeMap<Integer, String> m) throws JSONException {
        JSONObject o = new JSONObject();
        // Integer keys become decimal string keys.
        for (Map.Entry<Integer, String> e : m.entrySet()) o.put(String.valueOf(e.getKey()), e.getValue());
        return o;
    }

    /** Fletcher-16 style check bytes (sums mod 255) over the first len bytes. */
    public static byte[] checksum(byte[] data, int len) {
        // Example over A5 00 08 39 01 00 00 00 00: s ends at 231 and s2 at 103, so a = 255 - 79 =
        // 176 (0xB0) and b = 255 - 152 = 103 (0x67).
        int s = 0, s2 = 0;
        for (int i = 0; i < len; i++) {
            s = (s + (data[i] & 0xFF)) % 255;
            s2 = (s2 + s) % 255;
        }
        int a = 255 - (s + s2) % 255;
        int b = 255 - (a + s) % 255;
        return new byte[] {(byte) a, (byte) b};
    }

}
