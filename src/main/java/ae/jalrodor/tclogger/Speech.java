/*
 * Records microphone audio to 16 kHz mono 16-bit wav files on a dedicated thread, splits the live
 * stream into phrases by level and sends each phrase to the base Whisper model on the single
 * "live" lane, emitting "line" events as results arrive. When a recording stops, finished()
 * measures the file and queues a fuller pass with the small model on the "improver" lane; that
 * pass cuts the file into speech chunks and regroups Whisper's words into lines with splitSegment.
 * Speaker diarization runs on the same improver lane. Work that meets low battery, a running
 * recording or a failed download is parked in improveLater or diarizeLater, and batteryBack or
 * finished retries it. The running flag, the gen token and the counters pending, improves and
 * finishing are shared across threads, and every result leaves as an event name plus a JSON text
 * through Emit.
 */
package ae.jalrodor.tclogger;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Recording and transcription: live lines from the base Whisper model while recording, a
// fuller pass with the small model afterwards, and optional speaker diarization.
final class Speech {
    /**
     * Samples per second for every file, chunk and time conversion in this class: 1600 samples are
     * 100 ms, and 25 * RATE = 400000 samples are 25 s.
     */
    static final int RATE = 16000;
    // Language reported for Latin-script lines; set from the recording's mode.
    static volatile String latinLang = "en";

    // Recording state.
    volatile boolean running;
    /**
     * Incremented by each start(); the record thread and claimStop compare their token with it, so
     * a stale stop or an old thread cannot end a newer recording.
     */
    volatile int gen;
    /**
     * Id of the current recording; ChanFile also reads it to tag its "channels" event.
     */
    String recId;
    /**
     * Language mode handed to Whisper for live chunks; flush captures it when a phrase is queued,
     * not when the phrase runs.
     */
    volatile String mode = "auto";
    /**
     * stop() snapshots this thread and waits up to 3 s for it.
     */
    Thread recThread;
    /**
     * Fresh per recording; shared by the record thread's finally block and stop(), so finished()
     * runs once for each recording.
     */
    AtomicBoolean recEnded;
    // One background lane for base-model chunks (live transcript) and one for the improve
    // (bigger-model) pass, so improving a recording never blocks live transcription.
    final ExecutorService live = Executors.newSingleThreadExecutor();
    /**
     * Runs improve and diarize jobs one at a time, in the order they were queued.
     */
    final ExecutorService improver = Executors.newSingleThreadExecutor();
    /**
     * Native handle of the base model; 0 until loaded. loadBase writes it under baseLock, and
     * flush reads it without the lock.
     */
    volatile long baseCtx;
    final Object baseLock = new Object();
    /**
     * Live chunks queued or running on the live lane; flush drops new phrases while this is 2 or
     * more.
     */
    final AtomicInteger pending = new AtomicInteger();
    /**
     * Improve and diarize jobs counted from queueing until their finally block; each path
     * increments exactly once and decrements exactly once.
     */
    final AtomicInteger improves = new AtomicInteger();
    final AtomicInteger finishing = new AtomicInteger(); // stopped, file not finalized yet
    /**
     * Ids whose diarization was suspended; batteryBack and finished queue them again.
     */
    final Set<String> diarizeLater = ConcurrentHashMap.newKeySet();
    /**
     * Speaker count requested per id, kept across suspensions so a retry uses the same count;
     * removed only when a diarization completes.
     */
    final Map<String, Integer> expectedFor = new ConcurrentHashMap<>();
    /**
     * Filled when an improve is paused or offline, or by finished() when the battery is low;
     * batteryBack drains it.
     */
    final Map<String, String> improveLater = new ConcurrentHashMap<>(); // id -> mode, waiting for battery or network
    /**
     * Checked before and during improve and diarize work; while it is true, jobs are parked
     * instead of run.
     */
    volatile boolean lowBattery;
    /**
     * Set by setInput when the picked input id changes; the record loop clears it and reopens the
     * recorder.
     */
    volatile boolean inputChanged;
    // Input level meter: its own thread while idle, the record loop while recording.
    volatile boolean meterOn;
    /**
     * The idle meter thread, replaced or cleared only inside the synchronized startMeter and
     * stopMeter.
     */
    Thread meterThread;
    /**
     * Every event goes out as a name plus ready-made JSON text: a quoted string, a true/false
     * literal, an object or an array.
     */
    public interface Emit { void on(String event, String jsonPayload); }
    final Context app;
    final AudioManager am;
    final File models;
    final File recordings;

    /**
     * Derives the model and recording folders from runtime and restores the expected speaker
     * count. It also watches the default network so that parked improve work restarts when a
     * connection appears.
     */
    public Speech(Context ctx, File runtime, AudioManager audio, Emit sink) {
        app = ctx;
        am = audio;
        models = new File(runtime, "whisper");
        recordings = new File(runtime, "recordings");
        emit = sink;
        diarize = new Diarize(runtime);
        // Automatic speaker split stays off; only the expected speaker count is restored.
        SharedPreferences prefs = ctx.getSharedPreferences("diarize", Context.MODE_PRIVATE);
        diarizeOn = false;
        // 0 when nothing was saved yet.
        expectedSpeakers = prefs.getInt("expected", 0);
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A failure to register is only logged, so construction still succeeds without the
            // network watch.
            if (cm != null) cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                public void onAvailable(Network n) {
                    // Runs on a system callback thread; the running check keeps improve work from
                    // starting during a recording.
                    if (!running && !improveLater.isEmpty()) {
                        Diag.log("speech", "internet back: improving waiting recordings");
                        batteryBack();
                    }
                }
            });
        } catch (Exception e) { Diag.log("speech", "network watch " + e); }
    }

    final Emit emit;
    final Diarize diarize;
    volatile boolean diarizeOn;
    /**
     * Set through diarizeSettings, clamped to 0–10; used as the default count for diarizations
     * retried without a stored count.
     */
    volatile int expectedSpeakers;

    /**
     * Builds {"id","state","message"}. Id and detail are quoted, but state is pasted in raw, so
     * callers pass plain words. Improve events reuse it for their waiting and failed states.
     */
    public static String diarizeMsg(String id, String state, String detail) {
        return "{\"id\":" + JSONObject.quote(id) + ",\"state\":\"" + state
            + "\",\"message\":" + JSONObject.quote(detail) + "}";
    }

    /**
     * Progress fraction passed through as given while the diarization model downloads.
     */
    void diarizeDownload(String id, double p) {
        emit.on("diarize", "{\"id\":" + JSONObject.quote(id) + ",\"state\":\"downloading\",\"p\":" + p + "}");
    }

    void diarizeRunning(String id, double p) {
        emit.on("diarize", "{\"id\":" + JSONObject.quote(id) + ",\"state\":\"running\",\"p\":" + p + "}");
    }

    /**
     * Passes download=false, which skips the Wi-Fi check below, so a direct request may fetch the
     * model on any network.
     */
    public void diarize(String id, int expected) { diarizeQueue(id, expected, false); }

    /**
     * Stores the speaker count, counts the job, then runs it on the improver lane behind any
     * improve already queued. The job emits one "diarize" result from finally: failed, waiting,
     * needDownload or done.
     */
    public void diarizeQueue(final String id, final int expected, final boolean download) {
        expectedFor.put(id, expected);
        improves.incrementAndGet();
        improver.execute(() -> {
            String result = null;
            try {
                File input = wav(id);
                // Samples are the file length minus the 44-byte header, divided by 2 bytes each.
                // For example, 320044 bytes gives 160000 samples, or 10 s. A missing file gives 0
                // and fails as "short".
                long frames = input.exists() ? Math.max(0L, input.length() - 44L) / 2L : 0L;
                // Less than 5 s (80000 samples) is not diarized.
                if (frames < 5L * RATE) { result = diarizeMsg(id, "failed", "short"); return; }
                // Never compete with a running recording or a low battery; retry later.
                if (running || lowBattery) { diarizeLater.add(id); result = diarizeMsg(id, "waiting", "suspended"); return; }
                // 1 when there is no readable channel sidecar.
                int channels = chanCount(id);
                // One speaker needs no model: the result is a single segment from 0 to the end
                // with speaker 0. For example, 160000 samples gives "e" 10.0.
                if (expected == 1) {
                    result = new JSONObject().put("id", id).put("state", "done")
                        .put("channels", channels)
                        .put("segments", new JSONArray().put(new JSONObject().put("t", 0)
                            .put("e", frames / (double) RATE).put("k", 0)))
                        .put("centroids", new JSONObject()).toString();
                    return;
                }
                // A 33 MB first-run download on cellular would be silent and expensive; only
                // an explicit request may take it there.
                if (!diarize.ready()) {
                    // The automatic request from an improve passes download=true. Off Wi-Fi it
                    // returns needDownload, and the id is not parked for later.
                    if (download && !Diarize.onWifi(app)) {
                        result = new JSONObject().put("id", id).put("state", "needDownload")
                            .put("size", "33 MB").toString();
                        return;
                    }
                    // Blocks this lane until the download ends; an IOException here surfaces as
                    // "download" below.
                    diarize.download(p -> diarizeDownload(id, p));
                }
                emit.on("diarize", "{\"id\":" + JSONObject.quote(id) + ",\"state\":\"running\",\"p\":0}");
                // The cancel check is polled during the run and becomes true when a recording
                // starts or the battery runs low; that case arrives as Diarize.Cancelled below.
                result = diarize.run(input, expected, p -> diarizeRunning(id, p),
                    () -> running || lowBattery).put("id", id).put("state", "done")
                    .put("channels", channels).toString();
                // Removed only after success, so suspended or failed ids keep their requested
                // count.
                expectedFor.remove(id);
            } catch (Diarize.Cancelled ex) {
                // Cancelled by a recording start or low battery — retry later.
                diarizeLater.add(id); result = diarizeMsg(id, "waiting", "suspended");
            } catch (Throwable ex) {
                // Maps the failure to a short detail: "memory" for OutOfMemoryError, "download"
                // for IOException, otherwise the exception message.
                String detail = ex instanceof OutOfMemoryError ? "memory"
                    : ex instanceof IOException ? "download" : String.valueOf(ex.getMessage());
                result = diarizeMsg(id, "failed", detail);
            } finally {
                // The early returns above also pass through here, so the count taken in
                // diarizeQueue is always released and any result is emitted.
                improves.decrementAndGet();
                if (result != null) emit.on("diarize", result);
            }
        });
    }

    /**
     * Clamps the count to 0–10, so 12 becomes 10 and -1 becomes 0, then saves both values to the
     * "diarize" preferences.
     */
    public void diarizeSettings(boolean enabled, int expected) {
        // The choice is saved, but automatic diarization after improving stays off.
        diarizeOn = false; expectedSpeakers = Math.max(0, Math.min(10, expected));
        app.getSharedPreferences("diarize", Context.MODE_PRIVATE).edit().putBoolean("on", enabled)
            .putInt("expected", expectedSpeakers).apply();
    }

    /**
     * True while any improve or diarization is parked.
     */
    public boolean hasWaiting() { return !improveLater.isEmpty() || !diarizeLater.isEmpty(); }
    /**
     * Restarts parked work. Keys are copied to an array first, and a null from remove means
     * another caller already took that id, so each id is queued once. Diarizations restart only
     * when no recording runs.
     */
    public void batteryBack() {
        for (String id : improveLater.keySet().toArray(new String[0])) { String mode = improveLater.remove(id); if (mode != null) improve(id, mode); }
        if (!running) for (String id : diarizeLater.toArray(new String[0])) {
            if (diarizeLater.remove(id))
                diarizeQueue(id, expectedFor.getOrDefault(id, expectedSpeakers), false);
        }
        // Reports to WorkService only when work is actually pending and nothing is recording.
        if (!running && improving() > 0) WorkService.update(app, "Improving transcript…", false);
    }

    // Pending improve and diarize jobs plus recordings still being finalized.
    public int improving() { return improves.get() + finishing.get(); }

    /**
     * Counts the job before queueing, so improving() is nonzero at once; improveCounted expects
     * that count to be taken already.
     */
    public void improve(final String id, final String mode) {
        improves.incrementAndGet();
        improveCounted(id, mode, false);
    }

    // Improves a separate piece file; it is never queued for later or diarized.
    public void improvePiece(String id, String mode) {
        improves.incrementAndGet(); improveCounted(id, mode, true);
    }

    /**
     * For callers such as finished() that already incremented improves.
     */
    public void improveCounted(final String id, final String mode) { improveCounted(id, mode, false); }

    /**
     * On the improver lane: it loads the small model, computes 100 ms frame levels, cuts the file
     * into speech chunks and runs Whisper on each chunk. Cleaned segments are regrouped into lines
     * with absolute times, and one "improve" result is emitted. The count taken by the caller is
     * released on every path.
     */
    public void improveCounted(final String id, final String mode, final boolean isPiece) {
    improver.execute(() -> {
        // A piece lives in its own "piece_" file.
        File audio = isPiece ? piece(id) : wav(id);
        // This return skips the try, so the count is released and the failure is reported here.
        if (!audio.exists()) {
            improves.decrementAndGet();
            emit.on("improve", "{\"id\":" + JSONObject.quote(id) + ",\"state\":\"failed\","
                + "\"message\":\"Recording not found\"}");
            return;
        }
        // 0 means no native context; finally frees only a nonzero one.
        long ctx = 0;
        String result = null;
        try {
            // Checked before the model download and again before each chunk, so a paused job stops
            // at a chunk boundary.
            if (lowBattery) throw new Paused();
            // May download the model, reporting progress as "downloading" events.
            File model = Whisper.ensure(models, Whisper.SMALL,
                p -> emit.on("improve", "{\"id\":" + JSONObject.quote(id) + ",\"state\":\"downloading\",\"p\":" + p + "}"));
            emit.on("improve", "{\"id\":" + JSONObject.quote(id) + ",\"state\":\"loading\"}");
            ctx = Whisper.init(model.getAbsolutePath());
            // A model that will not start is deleted, so the next ensure fetches it again.
            if (ctx == 0) { model.delete(); throw new Exception("Whisper could not start"); }
            long samples = Math.max(0L, audio.length() - 44L) / 2L;
            // Chunks come from levels, so long silences are not sent to Whisper.
            List<int[]> ranges = chunks(frameRms(audio, samples), (int) samples);
            JSONArray all = new JSONArray();
            try (RandomAccessFile input = new RandomAccessFile(audio, "r")) {
                for (int c = 0; c < ranges.size(); c++) {
                    if (lowBattery) throw new Paused();
                    int[] range = ranges.get(c);
                    // Whisper's times are relative to the chunk, so splitSegment gets the chunk
                    // start in seconds as an offset; a chunk starting at sample 480000 gives 30.0.
                    JSONArray segments = new JSONObject(Whisper.run(ctx, range(input, range[0], range[1]), mode)).getJSONArray("segments");
                    for (int i = 0; i < segments.length(); i++) {
                        JSONObject seg = segments.getJSONObject(i);
                        String raw = seg.getString("text"), clean = clean(raw);
                        if (clean.isEmpty()) continue;
                        for (JSONObject part : splitSegment(seg, range[0] / (double) RATE, clean)) all.put(part);
                    }
                    // Progress after each chunk; chunk 3 of 4 reports 0.75.
                    emit.on("improve", "{\"id\":" + JSONObject.quote(id) + ",\"state\":\"transcribing\",\"p\":" + (c + 1) / (double) ranges.size() + "}");
                }
            }
            result = new JSONObject().put("id", id).put("state", "done").put("segments", all).toString();
            // Automatic diarization only for main recordings of at least 5 s, with download=true,
            // so a first model download waits for Wi-Fi.
            if (!isPiece && diarizeOn && samples >= 5L * RATE)
                diarizeQueue(id, expectedSpeakers, true);
        } catch (Paused waiting) {
            // A paused piece fails; a main recording is parked with its mode.
            if (isPiece) result = diarizeMsg(id, "failed", "battery");
            else { improveLater.put(id, mode); result = diarizeMsg(id, "waiting", "battery"); }
        } catch (IOException net) {
            // Any IOException in the try, from the model download or from reading the wav, lands
            // here as "offline". A main recording is parked and retried by batteryBack or the
            // network callback.
            if (isPiece) result = "{\"id\":" + JSONObject.quote(id) + ",\"state\":\"failed\",\"message\":\"offline\"}";
            else { improveLater.put(id, mode); result = diarizeMsg(id, "waiting", "offline"); }
        } catch (Throwable ex) {
            // The IOException branch here is not reached, because the catch above takes every
            // IOException first.
            String msg = ex instanceof OutOfMemoryError ? "Not enough memory to improve this recording"
                : ex instanceof IOException ? "Couldn’t download the Whisper model. Check the internet connection."
                : String.valueOf(ex.getMessage());
            result = "{\"id\":" + JSONObject.quote(id) + ",\"state\":\"failed\",\"message\":"
                + JSONObject.quote(msg) + "}";
        } finally {
            // The context is freed before the count drops, so improving() stays nonzero while
            // native memory is held.
            if (ctx != 0) Whisper.free(ctx);
            improves.decrementAndGet();
            if (result != null) emit.on("improve", result);
        }
    });
    }

    /**
     * Loads the base model once. Callers racing here serialize on baseLock and return once baseCtx
     * is set. After a failure baseCtx stays 0, so the next start() tries again.
     */
    public void loadBase() {
        synchronized (baseLock) {
            if (baseCtx != 0) return;
            try {
                File model = Whisper.ensure(models, Whisper.BASE,
                    p -> emit.on("model", "{\"name\":\"base\",\"p\":" + p + "}"));
                // Reports completion before init, which can still fail.
                emit.on("model", "{\"name\":\"base\",\"p\":1}");
                long ctx = Whisper.init(model.getAbsolutePath());
                // The file is deleted so the next load downloads it again; baseCtx is left at 0.
                if (ctx == 0) {
                    Diag.log("speech", "Whisper base could not start");
                    model.delete();
                    emit.on("error", JSONObject.quote("Whisper could not start"));
                }
                baseCtx = ctx;
            } catch (Exception ex) {
                Diag.log("speech", "model download failed " + ex);
                emit.on("error", JSONObject.quote(
                    "Couldn’t download the speech model. Check the internet connection and try again."));
            }
        }
    }

    // Starts a recording; the base model loads on its own thread on first use.
    public void start(final String id, final String lang) {
        // Shares the monitor with claimStop, so starting and stopping never interleave; a start
        // while running is ignored.
        synchronized (this) {
            if (running) return;
            mode = lang;
            // Sets the static latinLang used by language() for this recording's lines.
            noteMode(lang);
            recId = id;
            running = true;
            // The thread keeps its own generation, so on(token) turns false as soon as this
            // recording is stopped or replaced.
            final int token = ++gen;
            final AtomicBoolean ended = recEnded = new AtomicBoolean();
            recordings.mkdirs();
            // Loading runs apart from the recorder so capture starts at once; phrases finished
            // before the load completes are dropped by flush.
            if (baseCtx == 0) new Thread(this::loadBase, "tc-base").start();
            recThread = new Thread(() -> record(token, id, lang, ended), "tc-rec");
            recThread.start();
        }
    }

    /**
     * Fields are read before claimStop because a following start() may overwrite them. The join
     * lets the record thread write its final header first. Whichever of stop() and the thread's
     * finally sets the flag second calls finished(). With no flag at all, stop() finishes on its
     * own.
     */
    public void stop() {
        String id = recId; String mode = this.mode; Thread thread = recThread; AtomicBoolean ended = recEnded;
        if (!claimStop(gen)) return;
        if (thread != null) try { thread.join(3000); } catch (InterruptedException ignored) {}
        if (ended == null || ended.getAndSet(true)) finished(id, mode);
    }

    // Closes out a stopped recording: report it, then improve it now or queue it for later.
    public void finished(String id, String mode) {
        live.execute(() -> {
            File audio = wav(id);
            double seconds = audio.exists() ? Math.max(0L, audio.length() - 44L) / 2.0 / RATE : 0.0;
            boolean improveNow = seconds > 1.0 && !lowBattery;
            // Counted before the "stopped" event, so improving() does not drop to zero between
            // finishing and improving.
            if (improveNow) improves.incrementAndGet();
            else if (seconds > 1.0) improveLater.put(id, mode);
            // Releases the count taken in claimStop.
            finishing.decrementAndGet();
            emit.on("stopped", "{\"id\":" + JSONObject.quote(id) + ",\"duration\":" + seconds
                + ",\"improve\":" + improveNow + "}");
            if (improveNow) improveCounted(id, mode);
            else if (seconds > 1.0) emit.on("improve", diarizeMsg(id, "waiting", "battery"));
            // Also retries diarizations suspended by this recording.
            if (!lowBattery) for (String waiting : diarizeLater.toArray(new String[0])) {
                if (diarizeLater.remove(waiting))
                    diarizeQueue(waiting, expectedFor.getOrDefault(waiting, expectedSpeakers), false);
            }
        });
    }

    // Ends the given recording generation once; returns false if it already ended.
    public boolean claimStop(int stopGeneration) {
        synchronized (this) {
            if (!running || gen != stopGeneration) return false;
            running = false;
            finishing.incrementAndGet();
            return true;
        }
    }

    /**
     * Loop condition for the record thread: false once stopped or replaced by a newer generation.
     */
    public boolean on(int g) { return running && gen == g; }

    public boolean isRunning() { return running; }

    /**
     * Drops any parked work for the id, then deletes the wav, its channel sidecar and its piece
     * file.
     */
    public void deleteRecording(String id) { improveLater.remove(id); diarizeLater.remove(id); wav(id).delete(); chan(id).delete(); piece(id).delete(); }

    // Mono recorder on the given device (null: system default); null when it cannot start.
    public AudioRecord open(AudioDeviceInfo device) {
        // The buffer is at least 32000 bytes, which is 1 s of 16-bit mono at 16 kHz.
        int min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord rec = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(min, 32000));
        // Each failure releases the recorder before returning null.
        if (rec.getState() != AudioRecord.STATE_INITIALIZED) { rec.release(); return null; }
        if (device != null) rec.setPreferredDevice(device);
        try { rec.startRecording(); } catch (Exception deniedNow) { rec.release(); return null; }
        if (rec.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) { rec.release(); return null; }
        // Remembered so silencedWatch can match events to this recorder.
        session = rec.getAudioSessionId();
        return rec;
    }

    // The pinned input if it can be opened, else a USB multi-channel input, else the given
    // or default device.
    public AudioRecord openAny(AudioDeviceInfo explicitDevice) {
        AudioDeviceInfo chosen = chosen();
        if (chosen != null && (explicitDevice == null || !isBluetooth(chosen) || chosen.getId() == explicitDevice.getId())) {
            AudioRecord selected = maxChannels(chosen) > 1 ? openMulti(chosen) : null;
            if (selected != null) return selected;
            if (!isBluetooth(chosen) || explicitDevice != null) {
                selected = open(chosen); if (selected != null) return selected;
            }
        }
        if (explicitDevice == null) {
            AudioDeviceInfo usb = usbMulti(); if (usb != null) {
                AudioRecord multi = openMulti(usb);
                if (multi != null) return multi;
            }
        }
        return open(explicitDevice);
    }

    // Multi-channel recorder over every index channel (at most 32); null when refused.
    public AudioRecord openMulti(AudioDeviceInfo device) {
        // Largest channel count the device reports, capped at 32; fewer than 2 means mono, which
        // open() handles.
        int wanted = 0;
        for (int c : device.getChannelCounts()) wanted = Math.max(wanted, c);
        wanted = Math.min(wanted, 32);
        if (wanted < 2) return null;
        // UNPROCESSED only where the device reports support for it.
        int source = "true".equals(am.getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED))
            ? MediaRecorder.AudioSource.UNPROCESSED : MediaRecorder.AudioSource.VOICE_RECOGNITION;
        AudioRecord rec;
        try {
            // The index mask selects channels 0 to wanted−1, so 4 channels give 0b1111. The buffer
            // is wanted × 32000 bytes, 1 s per channel.
            rec = new AudioRecord.Builder().setAudioSource(source)
                .setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(RATE).setChannelIndexMask((1 << wanted) - 1).build())
                .setBufferSizeInBytes(wanted * 32000).build();
        } catch (SecurityException denied) {
            // A missing permission is the caller's to report.
            throw denied;
        }
        catch (Exception refused) { return null; }
        // Some stacks build the recorder but hand back fewer channels; that counts as a refusal.
        if (rec.getState() != AudioRecord.STATE_INITIALIZED || rec.getChannelCount() < 2) { rec.release(); return null; }
        rec.setPreferredDevice(device);
        try { rec.startRecording(); } catch (Exception deniedNow) { rec.release(); return null; }
        if (rec.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) { rec.release(); return null; }
        session = rec.getAudioSessionId();
        return rec;
    }

    volatile int session;             // audio session of the open recorder, to spot when it is silenced
    // Set when a Bluetooth input appears; checked by the record loop.
    volatile boolean btArrived;
    /**
     * Reacts only to this recorder's session, emits "interrupted" only when the silenced state
     * flips, and stays quiet when no recording runs.
     */
    final AudioManager.AudioRecordingCallback silencedWatch = new AudioManager.AudioRecordingCallback() {
        public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configs) {
            for (AudioRecordingConfiguration c : configs) {
                if (c.getClientAudioSessionId() != session) continue;
                boolean now = c.isClientSilenced();
                if (now == silenced || !running) continue;
                silenced = now;
                emit.on("interrupted", now ? "true" : "false");
            }
        }
    };
    /**
     * Only raises btArrived; the record loop decides whether to reopen.
     */
    final AudioDeviceCallback btWatch = new AudioDeviceCallback() {
        public void onAudioDevicesAdded(AudioDeviceInfo[] added) {
            for (AudioDeviceInfo d : added) if (d.isSource() && isBluetooth(d)) btArrived = true;
        }
    };
    volatile boolean silenced;        // our input is currently muted by another session
    /**
     * Routes Bluetooth if needed, starts a wav with an empty header and opens a recorder. It then
     * reads 100 ms at a time: samples go to the file and sidecar, while the level drives the
     * signal watch and phrase detection. A failed read or an input change triggers reopening with
     * backoff, and the gap is filled with silence. The finally block releases everything, rewrites
     * the header and finalizes the recording once.
     */
    public void record(int g, String id, String lang, AtomicBoolean ended) {
        File out = wav(id);
        AudioDeviceInfo chosen = chosen();
        // A Bluetooth input is looked for only in automatic mode or when the pick is itself
        // Bluetooth.
        AudioDeviceInfo btDevice = chosen == null || isBluetooth(chosen) ? btInput() : null;
        boolean btRouted = btDevice != null && routeBluetooth(btDevice);
        inputChanged = false;
        // Per-channel levels for the meter; mixes the chosen channels down to mono.
        Mixer mixer = new Mixer();
        silenced = false;
        try { am.registerAudioRecordingCallback(silencedWatch, null); } catch (Exception ignored) {}
        btArrived = false;
        try { am.registerAudioDeviceCallback(btWatch, null); } catch (Exception ignored) {}
        // 1600 mono samples is 100 ms; frames holds 100 ms of interleaved samples for up to 32
        // channels.
        short[] audio = new short[1600]; // 100 ms
        short[] frames = new short[1600 * 32];
        ChanFile chan = null;
        AudioRecord rec = null;
        // The 100 ms float frames of the current phrase.
        ArrayList<float[]> phrase = new ArrayList<>();
        try (RandomAccessFile file = new RandomAccessFile(out, "rw")) {
            // Truncates any old file and writes a header with zero data, so the file is a valid
            // wav before the first update.
            file.setLength(0);
            header(file, 0);
            AudioDeviceInfo preferred = btRouted ? btDevice : null;
            // The Bluetooth device is passed only when routing to it succeeded.
            try { rec = openAny(preferred); }
            catch (SecurityException notAllowed) {
                emit.on("error", JSONObject.quote("not-allowed"));
                return;
            }
            if (rec == null) { emit.on("error", JSONObject.quote("Microphone unavailable")); return; }
            // Read once here only to decide on a sidecar; the loop reads the count again after
            // each reopen.
            int channels = rec.getChannelCount();
            // Multi-channel inputs also get a per-channel level sidecar (.chan) next to the wav.
            // An older sidecar under this id is removed first, so a mono recording never keeps a
            // stale one.
            chan(id).delete();
            if (channels > 1) try {
                chan = new ChanFile(chan(id), channels);
            } catch (Exception noSidecar) { /* the recording goes on without it */ }
            emit.on("state", "\"listening\"");
            String name = chosen == null ? "" : String.valueOf(chosen.getProductName());
            // In automatic mode, name the input Android actually routed to (unless it is the
            // built-in mic) so that its disappearance can be reported.
            int asked = chosenInput;
            if (asked == 0) { AudioDeviceInfo r = rec.getRoutedDevice(); if (r != null && r.getType() != AudioDeviceInfo.TYPE_BUILTIN_MIC && r.getType() != AudioDeviceInfo.TYPE_TELEPHONY) { asked = r.getId(); name = String.valueOf(r.getProductName()); } }
            // 1 after a "source" event for a missing input, so that event is sent once per
            // absence.
            int missingInput = 0;
            // 3200 bytes holds 1600 little-endian 16-bit samples.
            ByteBuffer bytes = ByteBuffer.allocate(3200).order(ByteOrder.LITTLE_ENDIAN);
            // Adaptive noise floor; a frame well above it counts as speech.
            float noiseFloor = 0.01f; boolean inSpeech = false; int quietFrames = 0;
            // position counts mono samples written to the wav, including silence gaps; speechStart
            // is the sample where the current phrase began.
            long position = 0, speechStart = 0, lastHeader = SystemClock.elapsedRealtime(), lastSpace = 0, quiet = 0, lastMeter = 0L; boolean spaceWarned = false;
            while (on(g)) {
                // A newly arrived Bluetooth input or a new user choice reopens the recorder.
                boolean reopen = false;
                if (btArrived) {
                    btArrived = false;
                    // Reopens only if not already routed, a Bluetooth input is present, and the
                    // mode is automatic or the pick is Bluetooth.
                    reopen = !btRouted && btInput() != null && (chosen() == null || isBluetooth(chosen()));
                }
                if (inputChanged) {
                    inputChanged = false;
                    asked = chosenInput;
                    AudioDeviceInfo now = chosen();
                    name = now == null ? "" : String.valueOf(now.getProductName());
                    reopen = true;
                }
                int channelCount = rec.getChannelCount();
                int got;
                // -1 sends the loop to the reopen path below, the same path as a failed read.
                if (reopen) got = -1;
                else if (channelCount > 1) {
                    // read() counts shorts, so the result is divided into frames; with 4 channels,
                    // 6400 shorts give 1600 frames.
                    got = rec.read(frames, 0, Math.min(channelCount, 32) * 1600);
                    if (got >= 0) got /= channelCount;
                    if (got > 0) {
                        // Mixes the picked or automatic channels into mono in audio.
                        mixer.mix(frames, got, channelCount, chosenChannels, audio);
                        long now = SystemClock.elapsedRealtime();
                        // Meter events are limited to about one per 90 ms.
                        if (meterOn && now - lastMeter >= 90) {
                            emit.on("meter", mixer.json(Mixer.autoPick(mixer.lv)));
                            lastMeter = now;
                        }
                    }
                } else {
                    got = rec.read(audio, 0, audio.length);
                    long now = SystemClock.elapsedRealtime();
                    if (got > 0 && meterOn && now - lastMeter >= 90) {
                        // With one channel the average is the sample itself, so mixing in place
                        // leaves audio unchanged and only updates the levels.
                        mixer.mix(audio, got, 1, null, audio);
                        emit.on("meter", mixer.json(mixer.use));
                        lastMeter = now;
                    }
                }
                // Nothing available yet; a short sleep avoids a busy loop.
                if (got == 0) { Thread.sleep(10); continue; }
                if (got > 0) {
                    ((Buffer) bytes).clear();
                    // A new array for each read, since phrase keeps references to earlier frames.
                    float[] floats = new float[got];
                    double energy = 0;
                    for (int i = 0; i < got; i++) {
                        bytes.putShort(audio[i]);
                        floats[i] = audio[i] / 32768f;
                        energy += floats[i] * floats[i];
                    }
                    // 2 bytes per sample, written at the current end of the data.
                    file.write(bytes.array(), 0, got * 2);
                    position += got;
                    if (chan != null) {
                        // Sidecar frame indices follow position, so levels stay aligned with the
                        // wav.
                        if (channelCount > 1) chan.add(frames, got, channelCount, position);
                        else {
                            // The recorder reopened as mono while the sidecar was opened
                            // multi-channel; only channel 0 gets levels.
                            for (int i = 0; i < got; i++) { double v = audio[i] / 32768.0; chan.sums[0] += v * v; }
                            chan.count += got; chan.catchUp(position);
                        }
                    }
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastHeader >= 5000) {    // crash safety without one seek per 100 ms chunk
                        header(file, position);
                        // header() leaves the pointer at byte 44; the data end is 44 + 2 ×
                        // position.
                        file.seek(position * 2 + 44); // back to the write position
                        if (chan != null) chan.out.flush();
                        lastHeader = now;
                    }
                    // Once a minute: below 20 MB the recording stops, below 300 MB one warning is
                    // sent.
                    if (now - lastSpace >= 60000) {
                        long free = out.getParentFile().getUsableSpace();
                        if (free < 20L * 1024 * 1024) { emit.on("error", JSONObject.quote(
                            "Phone storage is full. Recording stopped; the audio so far is saved.")); break; }
                        if (free < 300L * 1024 * 1024 && !spaceWarned) { emit.on("lowStorage", "true"); spaceWarned = true; }
                        lastSpace = now;
                    }
                    // RMS of this read on the −1..1 scale.
                    float rms = (float) Math.sqrt(energy / got);
                    // "signal" turns false after 4 s without any input level, true when it returns.
                    if (rms > 0.0003f) {
                        // quiet counts silent samples; RATE * 4 = 64000. "false" is emitted once
                        // when the count crosses it, and "true" once when input returns after
                        // that.
                        if (quiet >= RATE * 4) emit.on("signal", "true");
                        quiet = 0;
                    } else {
                        quiet += got;
                        if (quiet >= RATE * 4 && quiet - got < RATE * 4) emit.on("signal", "false");
                    }
                    // The floor drops at once to a quieter level but rises only 0.5% per read; a
                    // floor of 0.01 with rms 0.05 becomes 0.0102.
                    noiseFloor = rms < noiseFloor ? rms : noiseFloor * 0.995f + rms * 0.005f;
                    // Speech is above three times the floor and never below 0.003; a floor of
                    // 0.002 gives a threshold of 0.006.
                    boolean voiced = rms > Math.max(noiseFloor * 3f, 0.003f);
                    if (voiced) {
                        // The phrase starts at the first sample of this read.
                        if (!inSpeech) { inSpeech = true; speechStart = position - got; phrase.clear(); emit.on("hearing", "true"); }
                        quietFrames = 0;
                    }
                    if (inSpeech) {
                        // Quiet frames are kept too, so a phrase ends with its trailing silence.
                        phrase.add(floats);
                        if (!voiced) quietFrames++;
                        // Six quiet 100 ms frames end a phrase; 25 s is the longest live chunk.
                        if (quietFrames >= 6 || position - speechStart >= RATE * 25L) {
                            flush(phrase, speechStart);
                            inSpeech = false; emit.on("hearing", "false");
                        }
                    }
                    continue;
                }
                // The input was lost or has to be reopened.
                if (inSpeech) { flush(phrase, speechStart); inSpeech = false; emit.on("hearing", "false"); }
                emit.on("interrupted", "true");
                long gapStart = SystemClock.elapsedRealtime();
                // The recorder is released before retrying, because a held recorder can keep the
                // device busy.
                rec.release(); rec = null;
                int attempts = 0;
                while (on(g) && rec == null) {
                    // Capped exponential backoff between attempts to reopen the input.
                    Thread.sleep(Math.min(2000L, 200L << Math.min(attempts, 4)));
                    AudioDeviceInfo available = chosen() == null || isBluetooth(chosen())
                        ? btInput() : null;
                    // Follows the Bluetooth input as it disappears or returns, routing or
                    // unrouting each time.
                    if (available == null) { if (btRouted) unrouteBluetooth(); btRouted = false; btDevice = null; }
                    else if (btDevice == null || !btRouted) { btRouted = routeBluetooth(available); btDevice = available; }
                    if (inputChanged) {
                        inputChanged = false; asked = chosenInput; AudioDeviceInfo now = chosen();
                        name = now == null ? "" : String.valueOf(now.getProductName());
                    }
                    // A picked input that is missing is waited for instead of falling back to
                    // another mic.
                    if (asked != 0 && device(asked) == null) {
                        if (missingInput == 0) { Diag.log("speech", "wrong source: " + name + " missing"); emit.on("source", JSONObject.quote(name)); missingInput = 1; }
                        attempts++;
                        continue;
                    }
                    try { rec = openAny(btDevice != null && btRouted ? btDevice : null); } catch (Exception stillBlocked) { rec = null; }
                    attempts++;
                }
                if (missingInput != 0 && rec != null) { Diag.log("speech", "source restored"); emit.on("source", "\"\""); missingInput = 0; }
                // The gap is filled with silence so the wav keeps real time.
                long gap = (SystemClock.elapsedRealtime() - gapStart) * RATE / 1000;
                // Fewer samples than asked means storage ran low partway.
                long filled = silence(file, gap, out.getParentFile());
                position += filled;
                // Levels collected before the gap are discarded, and gap records are written as
                // level 0.
                if (chan != null) { chan.count = 0; Arrays.fill(chan.sums, 0.0); chan.catchUp(position); }
                if (filled < gap) { emit.on("error", JSONObject.quote("Phone storage is full. Recording stopped; the audio so far is saved.")); break; }
                // The gap counts as silence for the signal watch.
                if (quiet < RATE * 4 && quiet + gap >= RATE * 4) emit.on("signal", "false");
                quiet += gap;
                // The retry loop exits with no recorder only when this generation has ended.
                if (rec == null) break;
                emit.on("interrupted", "false");       // gap over
            }
            // The last open phrase still goes to the live model.
            if (inSpeech) flush(phrase, speechStart);
            if (rec != null) try { rec.stop(); } catch (Exception ignored) {}
        } catch (Throwable ex) {
            Diag.log("speech", "recorder error " + ex);
            emit.on("error", JSONObject.quote(String.valueOf(ex.getMessage())));
        } finally {
            if (rec != null) rec.release();
            if (chan != null) chan.close();
            try { am.unregisterAudioRecordingCallback(silencedWatch); } catch (Exception ignored) {}
            try { am.unregisterAudioDeviceCallback(btWatch); } catch (Exception ignored) {}
            if (btRouted) unrouteBluetooth();
            // Rewrites the header from the real file length, covering every exit path, including
            // errors.
            try (RandomAccessFile done = new RandomAccessFile(out, "rw")) {
                if (done.length() >= 44) header(done, (done.length() - 44) / 2);
            } catch (Exception ignored) {}
            // Finalize once: here if this thread ends the recording, otherwise whichever of
            // this thread and stop() gets to the AtomicBoolean second.
            if (!claimStop(g)) { if (ended.getAndSet(true)) finished(id, lang); }
            else finished(id, lang);
        }
    }

    // A chunk of at least two seconds that comes back with few words despite a real signal
    // gets a second pass on noise-reduced audio; that result is kept only if it has more words.
    static final double RESCUE_WPS_MIN = 0.5;     // words per second below which a chunk is thin
    /**
     * For example, a 4 s chunk with 1 word is thin (1 < 2) and gets the second pass if its RMS
     * exceeds 0.01.
     */
    static final double RESCUE_RMS_MIN = 0.01;    // quieter audio is not worth a second pass

    /**
     * Joins the phrase's frames into one array and queues it on the live lane. Each non-empty
     * segment becomes a "line" event timed from the recording start.
     */
    public void flush(List<float[]> phrase, final long startFrame) {
        int frames = 0;
        for (float[] s : phrase) frames += s.length;
        // RATE / 2 = 8000 samples, i.e. under half a second.
        if (frames < RATE / 2) return; // short click, not a phrase
        // At most two chunks wait for the base model; later ones are dropped.
        if (pending.get() >= 2) return;
        final float[] audio = new float[frames];
        int at = 0;
        for (float[] s : phrase) { System.arraycopy(s, 0, audio, at, s.length); at += s.length; }
        // Seconds from the recording start, added to each segment's t0; startFrame 48000 gives
        // 3.0.
        final double offset = startFrame / (double) RATE;
        final String lang = mode;
        // Incremented before queueing and released in finally, so the limit of two also covers
        // queued chunks.
        pending.incrementAndGet();
        live.execute(() -> {
            try {
                // Waits for a base model load already in progress.
                if (baseCtx == 0 && Whisper.model(models, Whisper.BASE).exists()) synchronized (baseLock) {}
                if (baseCtx == 0) return; // still downloading on first use — drop this phrase
                JSONArray segments = new JSONObject(Whisper.run(baseCtx, audio, lang)).getJSONArray("segments");
                boolean cleaned = false;
                double seconds = audio.length / (double) RATE;
                // Needs at least 2 s, fewer than 0.5 words per second, and RMS above 0.01.
                if (seconds >= 2.0 && words(segments) < RESCUE_WPS_MIN * seconds && rms(audio) > RESCUE_RMS_MIN) {
                    emit.on("rescue", "true");
                    try {
                        JSONArray retry = new JSONObject(Whisper.run(baseCtx, NoiseReducer.clean(audio), lang)).getJSONArray("segments");
                        Diag.log("speech", "rescue " + Math.round(seconds) + " s: " + words(segments) + " -> " + words(retry) + " words");
                        // The noise-reduced result replaces the first only if it has strictly more
                        // words, and the line is then marked "cleaned".
                        if (words(retry) > words(segments)) { segments = retry; cleaned = true; }
                    } finally { emit.on("rescue", "false"); }
                }
                for (int i = 0; i < segments.length(); i++) {
                    JSONObject seg = segments.getJSONObject(i);
                    String text = clean(seg.getString("text"));
                    if (text.isEmpty()) continue; // only markers, no speech
                    emit.on("line", "{\"t\":" + (seg.getDouble("t0") + offset)
                        + ",\"text\":" + JSONObject.quote(text)
                        + ",\"lang\":\"" + language(text) + "\""
                        + (cleaned ? ",\"cleaned\":true" : "") + "}");
                }
            } catch (Throwable ignored) {
                // A failed live chunk is expendable — the full-file improve pass rebuilds
                // the whole transcript anyway.
            } finally {
                pending.decrementAndGet();
            }
        });
    }

    /**
     * Takes a Whisper segment with t0, t1 and optional word triples [start, end, text] in chunk
     * time, and returns lines in recording time. Words are split at pauses, and a short single
     * word is folded into a neighbour. Without usable words, one line covers the whole segment.
     */
    public static List<JSONObject> splitSegment(JSONObject seg, double offset, String clean) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        double start = seg.getDouble("t0"), end = seg.optDouble("t1", start);
        JSONArray sourceWords = seg.optJSONArray("w");
        List<double[]> spans = new ArrayList<>();
        List<String> words = new ArrayList<>();
        if (sourceWords != null) for (int i = 0; i < sourceWords.length(); i++) {
            JSONArray w = sourceWords.getJSONArray(i); String text = clean(w.getString(2));
            // A word ending before its start is clamped to its start, so [1.2, 1.1] becomes [1.2,
            // 1.2].
            if (!text.isEmpty()) { spans.add(new double[] { w.getDouble(0) + offset, Math.max(w.getDouble(0), w.getDouble(1)) + offset }); words.add(text); }
        }
        if (words.isEmpty()) { out.add(new JSONObject().put("t", offset + start).put("d", Math.max(0, end - start)).put("text", clean).put("lang", language(clean))); return out; }
        // A speaker pause starts a new logical line even when Whisper kept it in one segment.
        List<int[]> groups = new ArrayList<>(); int gstart = 0;
        // A boundary is a pause of at least 0.45 s, or 0.25 s after '.', '?', '!' or the Arabic
        // question mark. "Hi." ending at 1.0 with the next word at 1.3 splits there.
        for (int i = 1; i <= words.size(); i++) {
            boolean boundary = i == words.size(); if (!boundary) {
                double gap = spans.get(i)[0] - spans.get(i - 1)[1];
                char last = words.get(i - 1).charAt(words.get(i - 1).length() - 1);
                boundary = gap >= .45 || ((last == '.' || last == '?' || last == '!' || last == '\u061F') && gap >= .25);
            }
            if (boundary) {
                // A single short word does not make a line of its own; it joins the previous one.
                boolean micro = i - gstart < 2 && spans.get(i - 1)[1] - spans.get(gstart)[0] < .8;
                if (micro && !groups.isEmpty()) groups.get(groups.size() - 1)[1] = i;
                else groups.add(new int[] { gstart, i });
                gstart = i;
            }
        }
        // A leading single short word folds into the following line.
        if (groups.size() > 1) { int[] first = groups.get(0); if (first[1] - first[0] < 2
            && spans.get(first[1] - 1)[1] - spans.get(first[0])[0] < .8) { groups.get(1)[0] = first[0]; groups.remove(0); } }
        for (int[] g : groups) {
            StringBuilder text = new StringBuilder(); JSONArray lineWords = new JSONArray();
            for (int i = g[0]; i < g[1]; i++) {
                String word = words.get(i);
                // No space before closing punctuation, including the Arabic comma, semicolon and
                // question mark.
                if (text.length() > 0 && !word.matches("^[,.;:!?،؛؟%)\\]}].*")) text.append(' ');
                text.append(word); lineWords.put(new JSONArray().put(spans.get(i)[0]).put(spans.get(i)[1]).put(word));
            }
            String lineText = text.toString().trim(); if (lineText.isEmpty()) continue;
            // The line spans from its first word's start to its last word's end.
            double left = spans.get(g[0])[0], right = spans.get(g[1] - 1)[1];
            out.add(new JSONObject().put("t", left).put("d", Math.max(0, right - left)).put("text", lineText).put("lang", language(lineText)).put("w", lineWords));
        }
        // Used when every group produced empty text.
        if (out.isEmpty()) out.add(new JSONObject().put("t", offset + start).put("d", Math.max(0, end - start)).put("text", clean).put("lang", language(clean)));
        return out;
    }

    /**
     * Lists inputs as JSON for the picker and marks one as "auto". The preference is a USB
     * multi-channel input, then Bluetooth, then the last other external input, then the first
     * built-in mic. Tuner, submix and telephony types are left out.
     */
    public String inputsJSON() {
        JSONArray out = new JSONArray();
        AudioDeviceInfo[] devices = am.getDevices(AudioManager.GET_DEVICES_INPUTS);
        AudioDeviceInfo auto = usbMulti(); if (auto == null) auto = btInput();
        if (auto == null) for (AudioDeviceInfo d : devices) if (d.getType() != AudioDeviceInfo.TYPE_BUILTIN_MIC
            && d.getType() != AudioDeviceInfo.TYPE_TELEPHONY) auto = d;
        if (auto == null) for (AudioDeviceInfo d : devices) if (d.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) { auto = d; break; }
        HashSet<String> seen = new HashSet<>();
        try { for (AudioDeviceInfo d : devices) {
            int t = d.getType();
            if (t == AudioDeviceInfo.TYPE_TELEPHONY || t == AudioDeviceInfo.TYPE_REMOTE_SUBMIX
                    || t == AudioDeviceInfo.TYPE_FM_TUNER || t == AudioDeviceInfo.TYPE_TV_TUNER) continue;
            if (!seen.add(inputKey(d))) continue;   // the OS may list the same input twice
            out.put(new JSONObject().put("id", d.getId()).put("key", inputKey(d))
                .put("name", String.valueOf(d.getProductName())).put("type", typeName(t))
                .put("channels", maxChannels(d)).put("auto", auto != null && auto.getId() == d.getId()));
        } } catch (Exception ignored) {}
        return out.toString();
    }

    /**
     * Type and product name joined by ':'; two inputs of the same type and name share a key, and
     * the later one is skipped in the list.
     */
    public static String inputKey(AudioDeviceInfo d) { return d.getType() + ":" + d.getProductName(); }

    /**
     * 0 when the device reports no channel counts.
     */
    public static int maxChannels(AudioDeviceInfo d) {
        int max = 0;
        for (int c : d.getChannelCounts()) max = Math.max(max, c);
        return max;
    }

    /**
     * Several USB, Bluetooth and line types collapse into one family name each; anything else is
     * "other".
     */
    public static String typeName(int type) {
        switch (type) {
            case AudioDeviceInfo.TYPE_WIRED_HEADSET: return "wired";
            case AudioDeviceInfo.TYPE_BUILTIN_MIC: return "builtin";
            case AudioDeviceInfo.TYPE_USB_DEVICE:
            case AudioDeviceInfo.TYPE_USB_ACCESSORY:
            case AudioDeviceInfo.TYPE_USB_HEADSET: return "usb";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
            case AudioDeviceInfo.TYPE_BLE_HEADSET: return "bluetooth";
            case AudioDeviceInfo.TYPE_LINE_ANALOG:
            case AudioDeviceInfo.TYPE_LINE_DIGITAL: return "line";
            default: return "other";
        }
    }

    // The first USB input that offers more than one channel.
    public AudioDeviceInfo usbMulti() {
        for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
            int t = d.getType();
            if (t != AudioDeviceInfo.TYPE_USB_DEVICE && t != AudioDeviceInfo.TYPE_USB_HEADSET) continue;
            int max = 0; for (int c : d.getChannelCounts()) max = Math.max(max, c);
            if (max > 1) return d;
        }
        return null;
    }
    /**
     * pins is a comma-separated list of channel indices, so "0, 2" becomes [0, 2]. Blank text or
     * any bad number means automatic. A new input id flags the record loop, and an idle meter
     * restarts on the new input.
     */
    public void setInput(int id, String pins) {
        int[] p = null;
        if (pins != null && !pins.trim().isEmpty()) { String[] s = pins.split(","); int[] v = new int[s.length]; try { for (int i = 0; i < s.length; i++) v[i] = Integer.parseInt(s[i].trim()); p = v; } catch (NumberFormatException bad) {} }
        chosenChannels = p;
        if (id != chosenInput) { chosenInput = id; inputChanged = true; }
        if (meterOn && !running) startMeter();
    }

    // Live input levels while no recording runs; a recording start ends the meter thread.
    public synchronized void startMeter() {
        meterOn = true;
        Thread old = meterThread; meterThread = null;
        if (old != null) { old.interrupt(); try { old.join(500); } catch (InterruptedException ignored) {} }
        if (running) return;
        meterThread = new Thread(() -> {
            AudioRecord rec = null;
            try {
                AudioDeviceInfo device = chosen();
                // Tries the picked input as multi-channel, then as mono, or uses openAny when
                // nothing is picked.
                AudioRecord multi = device != null && maxChannels(device) > 1 ? openMulti(device) : null;
                if (multi != null) rec = multi;
                else rec = device != null ? open(device) : openAny(null);
                if (rec != null) {
                    int channels = rec.getChannelCount();
                    int size = channels * 1600;
                    short[] interleaved = new short[size];
                    short[] mono = new short[1600];
                    Mixer mixer = new Mixer();
                    // Stops when the meter is turned off, a recording starts, the thread is
                    // interrupted, or a read fails.
                    while (meterOn && !running && !Thread.currentThread().isInterrupted()) {
                        int got = rec.read(interleaved, 0, size);
                        if (got <= 0) break;
                        mixer.mix(interleaved, got / channels, channels, null, mono);
                        emit.on("meter", mixer.json(mixer.use));
                    }
                    return;
                }
                // Sent when no recorder could be opened or opening threw.
                emit.on("meter", "{\"n\":0,\"error\":true}");
            } catch (Exception e) {
                emit.on("meter", "{\"n\":0,\"error\":true}");
            } finally {
                if (rec != null) {
                    try { rec.stop(); } catch (Exception ignored) {}
                    rec.release();
                }
            }
        }, "tc-meter");
        meterThread.start();
    }
    /**
     * Does not wait; the thread sees the interrupt or meterOn at its next read.
     */
    public synchronized void stopMeter() { meterOn = false; Thread old = meterThread; meterThread = null; if (old != null) old.interrupt(); }

    public static boolean isBluetooth(AudioDeviceInfo d) {
        return d != null && (d.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
            || d.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET);
    }
    /**
     * The whole sidecar as Base64; "" when it cannot be read.
     */
    public String chanData(String id) { try { return Base64.encodeToString(Files.readAllBytes(chan(id).toPath()), Base64.NO_WRAP); } catch (Exception gone) { return ""; } }
    /**
     * Byte 5 of a "TCCH" header holds the channel count, so a header with 4 there gives 4; a
     * missing or other file gives 1.
     */
    public int chanCount(String id) { try (FileInputStream in = new FileInputStream(chan(id))) { byte[] h = new byte[8]; return in.read(h)==8 && h[0]=='T'&&h[1]=='C'&&h[2]=='C'&&h[3]=='H' ? h[5] & 255 : 1; } catch (Exception absent) { return 1; } }

    /**
     * From Android S on, the first available communication device of the same type is selected.
     * Older versions turn on SCO and wait 1 s. Any exception reports false.
     */
    public boolean routeBluetooth(AudioDeviceInfo d) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                for (AudioDeviceInfo c : am.getAvailableCommunicationDevices())
                    if (c.getType() == d.getType()) return am.setCommunicationDevice(c);
                return false;
            }
            am.startBluetoothSco();
            am.setBluetoothScoOn(true);
            Thread.sleep(1000);       // give SCO time to connect
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reverses routeBluetooth for the running Android version; failures are ignored.
     */
    public void unrouteBluetooth() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.clearCommunicationDevice();
            else { am.setBluetoothScoOn(false); am.stopBluetoothSco(); }
        } catch (Exception ignored) {}
    }

    // The input the user picked, by AudioDeviceInfo id; 0 = automatic. It is looked up
    // again at each use.
    volatile int chosenInput;
    volatile int[] chosenChannels;      // channel indices to mix; null = automatic
    /**
     * null when the id is no longer among the inputs, such as after unplugging.
     */
    public AudioDeviceInfo device(int id) { for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_INPUTS)) if (d.getId() == id) return d; return null; }
    public AudioDeviceInfo chosen() {
        int id = chosenInput;
        if (id == 0) return null;
        return device(id);
    }

    // The Bluetooth input, unless a wired, line or USB input is connected.
    public AudioDeviceInfo btInput() {
        AudioDeviceInfo result = null;
        for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
            int t = d.getType();
            if (t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || t == AudioDeviceInfo.TYPE_BLE_HEADSET) result = d;
            else if (t == AudioDeviceInfo.TYPE_USB_DEVICE || t == AudioDeviceInfo.TYPE_USB_HEADSET
                || t == AudioDeviceInfo.TYPE_USB_ACCESSORY || t == AudioDeviceInfo.TYPE_WIRED_HEADSET
                || t == AudioDeviceInfo.TYPE_LINE_ANALOG || t == AudioDeviceInfo.TYPE_LINE_DIGITAL) return null;
        }
        return result;
    }
    /**
     * Inner class: it uses the outer emit and recId, so it belongs to the recording that created
     * it.
     */
    public final class ChanFile {
        final OutputStream out;
        /**
         * Per-channel sums of squares since the last record; count is how many samples they cover.
         */
        final double[] sums;
        /**
         * Holds five records of n bytes each for the next "chan" event.
         */
        final byte[] live;
        final int n;
        int count, liveFrames;
        /**
         * Records written so far; record k covers samples 1600k to 1600k + 1599.
         */
        long frames;
        // Per-channel level sidecar: an 8-byte "TCCH" header, then one byte per channel for
        // every 1600 samples (0-160 in half-dB steps above -80 dBFS). Every five frames are
        // also sent live as a "chan" event.
        public ChanFile(File out, int channels) throws IOException {
            n = channels; sums = new double[channels]; live = new byte[5 * channels];
            this.out = new BufferedOutputStream(new FileOutputStream(out), 16384);
            this.out.write(new byte[] { 'T', 'C', 'C', 'H', 1, (byte) channels, 10, 0 });
            emit.on("channels", "{\"id\":" + JSONObject.quote(recId) + ",\"n\":" + channels + "}");
        }
        public void add(short[] interleaved, int frames, int channels, long endFrame) throws IOException {
            // Channels beyond n are ignored if the recorder reopened with more channels.
            for (int i = 0; i < frames; i++) for (int c = 0; c < n && c < channels; c++) { double v = interleaved[i*channels+c] / 32768.0; sums[c] += v * v; }
            count += frames; catchUp(endFrame);
        }
        /**
         * Writes one record per full 1600 samples up to endFrame. From 3 records, endFrame 8000
         * (8000 / 1600 = 5) writes two: the first with the averaged levels, the second all zero
         * because the sums were reset. For a level, rms 0.1 is −20 dB, stored as (−20 + 80) × 2 =
         * 120; silence is stored as 0.
         */
        public void catchUp(long endFrame) throws IOException {
            while (frames < endFrame / 1600) {
                byte[] a = new byte[n];
                if (count > 0) for (int c = 0; c < n; c++) {
                    double rms = Math.sqrt(sums[c] / count);
                    double db = rms > 0 ? Math.log10(rms) * 20 : -200;
                    a[c] = (byte) Math.max(0, Math.min(160, Math.round((db + 80) * 2)));
                }
                Arrays.fill(sums, 0); count = 0; out.write(a); frames++;
                System.arraycopy(a, 0, live, liveFrames * n, n);
                // Every fifth record sends the buffered 5 × n values, record after record.
                if (++liveFrames == 5) {
                    liveFrames = 0; StringBuilder p = new StringBuilder("[");
                    for (int i = 0; i < live.length; i++) { if (i > 0) p.append(','); p.append(live[i] & 0xff); }
                    emit.on("chan", p.append(']').toString());
                }
            }
        }
        public void close() { try { out.close(); } catch (Exception ignored) {} }
    }
    // Writes up to `frames` samples of silence in one-second blocks, checking free space
    // once per minute of audio; returns how many samples were written.
    public static long silence(RandomAccessFile out, long frames, File storage) throws IOException {
        frames = Math.max(0, frames);
        byte[] zeros = new byte[RATE * 2];
        long written = 0;
        while (written < frames) {
            if ((written % (60 * RATE) == 0) && storage.getUsableSpace() < 20L * 1024 * 1024) break;
            int take = (int) Math.min(frames - written, RATE);
            out.write(zeros, 0, take * 2); written += take;
        } return written;
    }
    /**
     * An empty array gives 0.
     */
    public static double rms(float[] a) { double s = 0; for (float v : a) s += v * v; return Math.sqrt(s / Math.max(1, a.length)); }
    /**
     * 44-byte PCM header for mono 16-bit audio at RATE. For 160000 samples the data size is 320000
     * and the RIFF size is 320036. The file pointer ends at byte 44.
     */
    public static void header(RandomAccessFile out, long frames) throws IOException {
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        long data = frames * 2;
        h.put("RIFF".getBytes()).putInt((int) (36 + data)).put("WAVE".getBytes())
            .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
            .putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16)
            .put("data".getBytes()).putInt((int) data);
        out.seek(0);
        out.write(h.array());
    }

    // RMS of every 100 ms frame of a 16-bit mono wav holding `samples` samples.
    public static float[] frameRms(File file, long samples) throws IOException {
        long hop = 1600;
        int count = (int) ((samples + hop - 1) / hop);
        float[] out = new float[count];
        byte[] raw = new byte[3200];
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file), 65536))) {
            in.readFully(raw, 0, 44); // skip the wav header
            for (int i = 0; i < count; i++) {
                int n = (int) Math.min(hop, samples - i * hop);
                in.readFully(raw, 0, n * 2);
                double sum = 0;
                for (int j = 0; j < n; j++) {
                    int at = j * 2;
                    float v = (short) (raw[at + 1] << 8 | raw[at] & 0xff) / 32768f;
                    sum += v * v;
                }
                out[i] = (float) Math.sqrt(sum / Math.max(1, n));
            }
        }
        return out;
    }

    // Samples [from, to) of a 16-bit mono wav as floats.
    public static float[] range(RandomAccessFile in, int from, int to) throws IOException {
        int n = to - from;
        byte[] raw = new byte[n * 2];
        in.seek(from * 2L + 44L);
        in.readFully(raw);
        ByteBuffer b = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        float[] out = new float[n];
        for (int i = 0; i < n; i++) out[i] = b.getShort() / 32768f;
        return out;
    }

    /**
     * Turns frame levels into sample ranges for Whisper. Loud frames form spans, which are padded,
     * merged across short pauses and split into pieces of at most 25 s. With no speech at all, the
     * whole file is one range.
     */
    public static List<int[]> chunks(float[] energy, int frames) {
        if (frames == 0 || energy.length == 0) return new ArrayList<>();
        float[] sorted = energy.clone(); Arrays.sort(sorted);
        // Threshold from the level of the quietest fifth of the frames, clamped to 0.003-0.01.
        float floor = sorted[Math.min(energy.length - 1, energy.length / 5)];
        // Three times the 20th-percentile level, clamped to 0.003–0.01; a floor of 0.002 gives
        // 0.006, and a floor of 0.0005 gives 0.003.
        float threshold = Math.max(Math.min(floor * 3f, .01f), .003f); int hop = RATE / 10;
        List<int[]> spans = new ArrayList<>();
        for (int i = 0; i < energy.length; i++) if (energy[i] > threshold) {
            int start = i * hop, end = Math.min(start + hop, frames);
            // Adjacent loud frames extend the previous span instead of starting a new one.
            if (!spans.isEmpty() && spans.get(spans.size() - 1)[1] == start) spans.get(spans.size() - 1)[1] = end;
            else spans.add(new int[] { start, end });
        }
        List<int[]> out = new ArrayList<>();
        for (int[] raw : spans) {
            // Keep 200 ms before and after speech. Clamp to the previous output so
            // neighbouring chunks never duplicate audio.
            int start = Math.max(0, raw[0] - RATE / 5), end = Math.min(frames, raw[1] + RATE / 5);
            if (!out.isEmpty()) { int[] prev = out.get(out.size() - 1); start = Math.max(start, prev[1]); end = Math.max(end, prev[1]); }
            if (end <= start) continue;
            // Merge pauses shorter than 0.6 s while the merged chunk stays under 25 s.
            if (!out.isEmpty()) { int[] prev = out.get(out.size() - 1); if (start - prev[1] < .6f * RATE && end - prev[0] < 25 * RATE) { prev[1] = end; continue; } }
            // Chunks of 0.25 s (4000 samples) or less are dropped.
            if (end - start > .25f * RATE) out.add(new int[] { start, end });
        }
        if (out.isEmpty()) out.add(new int[] { 0, frames });
        // Split anything longer than 25 s.
        List<int[]> limited = new ArrayList<>();
        // A 60 s range becomes pieces of 25, 25 and 10 s.
        for (int[] range : out) for (int i = range[0]; i < range[1]; i += 25 * RATE)
            limited.add(new int[] { i, Math.min(range[1], i + 25 * RATE) });
        return limited;
    }

    public File wav(String id) { return new File(recordings, id + ".wav"); }
    public File chan(String id) { return new File(recordings, id + ".chan"); }
    /**
     * Pieces share the folder with recordings, under a "piece_" prefix.
     */
    public File piece(String id) { return new File(recordings, "piece_" + id + ".wav"); }

    /**
     * Thrown inside improveCounted when the battery is low, to leave its loop and park the job.
     */
    public static final class Paused extends Exception { public Paused() { super("battery"); } }

    // Count words in a parsed segments array - used by the rescue check.
    public static int words(JSONArray segments) throws JSONException {
        int count = 0;
        for (int i = 0; i < segments.length(); i++) {
            String text = clean(segments.getJSONObject(i).getString("text"));
            if (!text.isEmpty()) count += text.split("\\s+").length;
        }
        return count;
    }

    /**
     * Counts Arabic, Cyrillic and Latin letters below U+0250. Arabic wins only over Latin and ties
     * with Cyrillic; "привет ok" has 6 Cyrillic and 2 Latin and gives "ru". Mixed or unmatched
     * text falls back to latinLang.
     */
    public static String language(String text) {
        int ar = 0, cyr = 0, lat = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= 0x0600 && c <= 0x06FF) ar++;
            else if (c >= 0x0400 && c <= 0x04FF) cyr++;
            else if (Character.isLetter(c) && c < 0x0250) lat++;
        }
        if (ar > lat && ar >= cyr) return "ar";
        if (cyr > lat) return "ru";
        return latinLang;
    }

    /**
     * Auto modes, "ar", "ru", blank and null map to "en"; any other code, such as "fr", is used as
     * is.
     */
    public static void noteMode(String lang) { if (lang==null)lang="auto"; latinLang=lang.startsWith("auto")||lang.equals("ar")||lang.equals("ru")||lang.isEmpty()?"en":lang; }

    // whisper.cpp emits its own markers (<|notimestamps|>, <|startoftranscript|>,
    // <|en|>...) and blank-audio sentinels ([BLANK_AUDIO], (music)). Neither belongs in
    // the transcript.
    public static String clean(String text) {
        String out = text.replaceAll("<\\|[^|]*\\|>", "").trim(); // strip <|...|> markers
        // Drops a line that is only one bracketed tag, such as "[BLANK_AUDIO]"; "(laughs) hello"
        // is kept.
        if (out.matches("^[\\[(][^\\])]*[\\])]$")) return "";
        return out;
    }

    /**
     * Holds per-channel RMS, peak and a decaying level from the last mix call, plus the channels
     * it used.
     */
    public static final class Mixer {
        float[] lv = new float[0], rms = new float[0], peak = new float[0];
        int[] use = new int[0];
        public void mix(short[] src, int frames, int ch, int[] choose, short[] dst) {
            if (lv.length != ch) { lv = new float[ch]; rms = new float[ch]; peak = new float[ch]; }
            for (int c = 0; c < ch; c++) {
                double sum = 0; int p = 0;
                for (int i = 0; i < frames; i++) { short v = src[i*ch+c]; sum += (double)v*v; p = Math.max(p, Math.abs(v)); }
                rms[c] = frames > 0 ? (float) (Math.sqrt(sum / frames) / 32768) : 0;
                // The level falls by 20% per call unless the new RMS is higher; 0.5 with rms 0.1
                // becomes 0.4.
                peak[c] = p / 32768f; lv[c] = Math.max(rms[c], lv[c] * .8f);
            }
            // User-chosen channels that exist on this input; otherwise the automatic pick.
            int[] group = null;
            if (choose != null) {
                int[] v = new int[choose.length]; int n = 0;
                // Indices outside this input's channel range are skipped; if none remain, the
                // automatic pick is used.
                for (int c : choose) if (c >= 0 && c < ch) v[n++] = c;
                if (n > 0) group = Arrays.copyOf(v, n);
            }
            if (group == null) group = autoPick(lv);
            use = group;
            for (int i = 0; i < frames; i++) {
                int sum = 0; for (int c : group) sum += src[i*ch+c];
                // The int sum holds up to 32 × 32767 without overflow; the average stays within
                // the short range.
                dst[i] = (short) (sum / group.length);
            }
        }
        /**
         * Picks channels above 0.0005 and at least 5% of the loudest. [0.2, 0.005, 0.0001] gives
         * [0], because 5% of 0.2 is 0.01. If none qualify, every channel is used.
         */
        public static int[] autoPick(float[] rms) {
            float loudest = 0; for (float v : rms) loudest = Math.max(loudest, v);
            int[] choose = new int[rms.length]; int n = 0;
            for (int c = 0; c < rms.length; c++) if (rms[c] > 0.0005f && rms[c] >= loudest * .05f) choose[n++] = c;
            if (n == 0) for (int c = 0; c < rms.length; c++) choose[c] = c;
            return Arrays.copyOf(choose, n == 0 ? rms.length : n);
        }
        /**
         * Emits n, per-channel rms and peak, and the chosen channel list as "auto".
         */
        public String json(int[] selected) {
            StringBuilder s = new StringBuilder("{\"n\":").append(rms.length).append(",\"rms\":[");
            for (int c = 0; c < rms.length; c++) s.append(c > 0 ? "," : "").append(rms[c]);
            s.append("],\"peak\":[");
            for (int c = 0; c < peak.length; c++) s.append(c > 0 ? "," : "").append(peak[c]);
            s.append("],\"auto\":[");
            for (int c = 0; c < selected.length; c++) s.append(c > 0 ? "," : "").append(selected[c]);
            return s.append("]}").toString();
        }
    }

}
