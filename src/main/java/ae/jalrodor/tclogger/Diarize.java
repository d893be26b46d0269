/*
 * Downloads two speaker models into a private folder and runs offline speaker diarization over a
 * recorded PCM file with the sherpa-onnx library. download fetches both models through fetch,
 * which streams each one to a .part file and keeps it only after a rename and a size check. ready
 * compares the file lengths with the expected sizes and should be true before run is called. run
 * diarizes the audio block by block, shifts times and speaker keys per block, and averages
 * embeddings of each speaker's longest segments into centroids; read decodes the samples and
 * onWifi checks the active network.
 */
package ae.jalrodor.tclogger;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.k2fsa.sherpa.onnx.FastClusteringConfig;
import com.k2fsa.sherpa.onnx.OfflineSpeakerDiarization;
import com.k2fsa.sherpa.onnx.OfflineSpeakerDiarizationConfig;
import com.k2fsa.sherpa.onnx.OfflineSpeakerDiarizationSegment;
import com.k2fsa.sherpa.onnx.OfflineSpeakerSegmentationModelConfig;
import com.k2fsa.sherpa.onnx.OfflineSpeakerSegmentationPyannoteModelConfig;
import com.k2fsa.sherpa.onnx.OnlineStream;
import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractor;
import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractorConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class Diarize {
    /**
     * File names inside dir; ready, fetch and run all look the models up by these names, not by
     * the names in the URLs.
     */
    static final String SEG = "pyannote-seg-3.0.onnx";
    static final String EMB = "wespeaker_en_voxceleb_resnet34_LM.onnx";
    static final String SEG_URL = "https://huggingface.co/csukuangfj/sherpa-onnx-pyannote-segmentation-3-0/resolve/main/model.onnx";
    static final String EMB_URL = "https://github.com/k2-fsa/sherpa-onnx/releases/download/speaker-recongition-models/wespeaker_en_voxceleb_resnet34_LM.onnx";
    // expected model file sizes; any other size means the model is missing or incomplete
    static final long SEG_SIZE = 5992913, EMB_SIZE = 26530550;
    /**
     * run rejects a diarizer reporting any other rate, and every conversion between seconds and
     * sample indices multiplies or divides by this value.
     */
    static final int RATE = 16000;
    // long files are processed in independent 30-minute chunks
    static final int BLOCK = RATE * 60 * 30;

    final File dir;
    /**
     * Volatile so state, which is not synchronized, sees the flag that download sets on another
     * thread.
     */
    volatile boolean downloading;

    public Diarize(File base) {
        dir = new File(base, "diarization");
    }

    /**
     * Thrown by run when the cancel supplier turns true, either between blocks or after the
     * diarizer callback asked it to stop.
     */
    public static final class Cancelled extends Exception {
        public Cancelled() { super("cancelled"); }
    }

    // Bundle total fills [0,1]: segmentation is 5.99 MB, embedding 26.53 MB.
    static void onSegmentationProgress(Whisper.Progress progress, double fraction) {
        // At fraction 1.0 this reports 5992913 / 32523463, about 0.184, where the embedding
        // download takes over.
        progress.on(fraction * SEG_SIZE / (SEG_SIZE + EMB_SIZE));
    }

    static void onEmbeddingProgress(Whisper.Progress progress, double fraction) {
        // Starts at the same 0.184 and reaches 1.0 when the embedding file is complete.
        progress.on((SEG_SIZE + fraction * EMB_SIZE) / (SEG_SIZE + EMB_SIZE));
    }

    public String state() {
        // ready is checked first, so a complete bundle reads "ready" even while the flag is still
        // set.
        return ready() ? "ready" : (downloading ? "downloading" : "none");
    }

    public boolean ready() {
        // A missing file has length 0, so a missing model also counts as not ready.
        return new File(dir, SEG).length() == SEG_SIZE
                && new File(dir, EMB).length() == EMB_SIZE;
    }

    // progress reports the combined bundle as a fraction in [0,1]
    public synchronized void download(Whisper.Progress progress) throws Exception {
        // Being synchronized, a second caller waits for the first and then returns here once both
        // files are complete.
        if (ready()) return;
        downloading = true;
        try {
            dir.mkdirs();
            // fetch returns early for a file that already has its full size, so a retry only
            // downloads the missing or incomplete model again.
            fetch(SEG_URL, SEG, SEG_SIZE, fraction -> onSegmentationProgress(progress, fraction));
            fetch(EMB_URL, EMB, EMB_SIZE, fraction -> onEmbeddingProgress(progress, fraction));
        } finally {
            // Cleared even when a fetch throws, so state falls back to "none" after a failure.
            downloading = false;
        }
    }

    public void deleteModels() {
        File[] files = dir.listFiles();
        // Removes every entry in dir, .part files included; listFiles returns null when dir does
        // not exist.
        if (files != null) for (File file : files) file.delete();
    }

    public void fetch(String url, String name, long expectedBytes,
                      Whisper.Progress progress) throws Exception {
        File dest = new File(dir, name);
        if (dest.length() == expectedBytes) return;
        // Removes a copy of the wrong size before the new download is renamed over it.
        dest.delete();
        File tmp = new File(dir, name + ".part");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.setInstanceFollowRedirects(true);
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
            byte[] buf = new byte[65536];
            long total = 0, notified = 0;
            int n;
            // Stops when read returns -1 at end of stream.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                total += n;
                // Throttles progress to roughly every megabyte: with 65536-byte reads, the first
                // report comes after 16 reads (1048576 bytes).
                if (total - notified > 1000000) {
                    notified = total;
                    // Capped at 1.0 in case more bytes arrive than expected.
                    progress.on(Math.min(1.0, (double) total / expectedBytes));
                }
            }
        } catch (Exception e) {
            // The partial file is deleted before the error is rethrown, so the next fetch starts
            // from an empty file.
            tmp.delete();
            throw e;
        }
        if (!tmp.renameTo(dest)) {
            tmp.delete();
            throw new Exception("Could not save the speaker model");
        }
        if (dest.length() != expectedBytes) {
            // don't cache a truncated model as if it were the real one
            dest.delete();
            throw new IOException("Speaker model download incomplete");
        }
    }

    // {"segments":[{"t":sec,"e":sec,"k":speaker}...],"centroids":{speakerKey:[...]}}.
    // audio is the recording file (16-bit mono 16 kHz PCM after its 44-byte header).
    // speaker keys are offset by 100 per chunk, so keys of different chunks don't clash.
    public JSONObject run(File audio, int speakers, Whisper.Progress progress,
                          BooleanSupplier cancelled) throws Exception {
        // Samples follow the 44-byte header at two bytes each; a 1,000,044-byte file gives 500,000
        // samples, 31.25 seconds. A file shorter than the header gives 0.
        long samples = Math.max(0, audio.length() - 44) / 2;
        JSONArray segments = new JSONArray();
        JSONObject centroids = new JSONObject();
        // A positive speakers value fixes the number of clusters; otherwise -1 leaves the count to
        // the clustering threshold.
        OfflineSpeakerDiarization diarization = new OfflineSpeakerDiarization(
                null,
                new OfflineSpeakerDiarizationConfig(
                        new OfflineSpeakerSegmentationModelConfig(
                                new OfflineSpeakerSegmentationPyannoteModelConfig(
                                        new File(dir, SEG).getAbsolutePath(), 0.1f), 2, false, "cpu"),
                        new SpeakerEmbeddingExtractorConfig(
                                new File(dir, EMB).getAbsolutePath(), 2, false, "cpu"),
                        new FastClusteringConfig(speakers > 0 ? speakers : -1, 0.5f, false),
                        0.3f, 0.5f));
        // Kept null until created, so the finally block releases it only if it exists.
        SpeakerEmbeddingExtractor extractor = null;
        try {
            if (diarization.sampleRate() != RATE)
                throw new Exception("Speaker model sample rate " + diarization.sampleRate());
            // per-speaker embeddings are extracted from separate slices of that speaker's segments
            extractor = new SpeakerEmbeddingExtractor(null,
                    new SpeakerEmbeddingExtractorConfig(
                            new File(dir, EMB).getAbsolutePath(), 2, false, "cpu"));
            // Half a second, 8000 samples: a shorter slice is never embedded.
            int minSlice = RATE / 2;
            // Ceiling division: 45 minutes is 43,200,000 samples, giving 2 parts, and the second
            // holds 14,400,000. The minimum of 1 still runs the loop once for an empty file, and
            // that pass is then skipped.
            int parts = (int) Math.max(1, (samples + BLOCK - 1) / BLOCK);
            try (RandomAccessFile pcm = new RandomAccessFile(audio, "r")) {
                for (int part = 0; part < parts; part++) {
                    if (cancelled.getAsBoolean()) throw new Cancelled();
                    long start = (long) part * BLOCK;
                    long end = Math.min(samples, start + BLOCK);
                    // A block shorter than one second, such as a short tail, is skipped and adds
                    // no segments or centroids.
                    if (end - start < RATE) continue;
                    float[] pcmBlock = read(pcm, start, (int) (end - start));
                    // Kept in an array so the callback lambda can set it.
                    final boolean[] aborted = new boolean[1];
                    final int block = part;
                    OfflineSpeakerDiarizationSegment[] found = diarization.processWithCallback(
                            pcmBlock, (done, total, elapsedMs) -> {
                                // Returning 1 asks the diarizer to stop early.
                                if (cancelled.getAsBoolean()) { aborted[0] = true; return 1; }
                                // Each block gets 1/parts of the range, and the diarizer fills the
                                // first 90% of it; with 2 parts, block 1 at half done reports (1 +
                                // 0.45) / 2 = 0.725.
                                progress.on((block + (total > 0 ? done * 0.9 / total : 0.0)) / parts);
                                return 0;
                            }, 0L);
                    if (aborted[0] || cancelled.getAsBoolean()) throw new Cancelled();
                    // Block 1 starts 1800 seconds in, so its segment times are shifted by that
                    // amount.
                    double offset = (double) start / RATE;
                    int speakerBase = part * 100;
                    HashMap<Integer, List<OfflineSpeakerDiarizationSegment>> bySpeaker = new HashMap<>();
                    for (OfflineSpeakerDiarizationSegment s : found) {
                        segments.put(new JSONObject()
                                .put("t", s.getStart() + offset).put("e", s.getEnd() + offset)
                                .put("k", s.getSpeaker() + speakerBase));
                        // Grouped by the block-local speaker id; the offset is added only in the
                        // output keys.
                        bySpeaker.computeIfAbsent(s.getSpeaker(), k -> new ArrayList<>()).add(s);
                    }
                    // per-speaker centroid: average of the embeddings of up to three of
                    // the speaker's longest segments
                    for (Map.Entry<Integer, List<OfflineSpeakerDiarizationSegment>> entry : bySpeaker.entrySet()) {
                        List<OfflineSpeakerDiarizationSegment> segs = entry.getValue();
                        // Longest segment first.
                        segs.sort((a, b) -> Float.compare(
                                b.getEnd() - b.getStart(), a.getEnd() - a.getStart()));
                        float[] sum = null;
                        int used = 0;
                        for (OfflineSpeakerDiarizationSegment seg : segs) {
                            if (used >= 3) break;
                            // Because the list is sorted, once one embedding exists, the first
                            // segment shorter than 1.5 s means every remaining one is shorter too.
                            // The first segment counts at any length of at least half a second.
                            if (seg.getEnd() - seg.getStart() < 1.5f && used > 0) break;
                            int from = Math.max(0, (int) (seg.getStart() * RATE));
                            // Clamped to the block so a segment end past the audio cannot index
                            // beyond pcmBlock.
                            int to = Math.min(pcmBlock.length, (int) (seg.getEnd() * RATE));
                            int span = to - from;
                            if (span < minSlice) continue;
                            float[] slice = new float[span];
                            System.arraycopy(pcmBlock, from, slice, 0, span);
                            OnlineStream stream = extractor.createStream();
                            try {
                                stream.acceptWaveform(slice, RATE);
                                stream.inputFinished();
                                // A stream the extractor does not report ready adds nothing, and
                                // used does not increase.
                                if (extractor.isReady(stream)) {
                                    float[] embedding = extractor.compute(stream);
                                    // Sized by the first embedding; the loop below also stops at
                                    // the shorter length.
                                    if (sum == null) sum = new float[embedding.length];
                                    for (int i = 0; i < embedding.length && i < sum.length; i++)
                                        sum[i] += embedding[i];
                                    used++;
                                }
                            } finally {
                                stream.release();
                            }
                        }
                        // A speaker with no usable embedding keeps its segments but gets no
                        // centroid.
                        if (sum != null) {
                            JSONArray vec = new JSONArray();
                            // Divides by the number of embeddings summed, giving their mean.
                            for (float val : sum) vec.put((double) (val / used));
                            centroids.put(String.valueOf(entry.getKey() + speakerBase), vec);
                        }
                    }
                    // Marks the block as complete, covering the 10% not reported by the callback.
                    progress.on((double) (part + 1) / parts);
                }
            }
        } finally {
            if (extractor != null) extractor.release();
            diarization.release();
        }
        return new JSONObject().put("segments", segments).put("centroids", centroids);
    }

    /**
     * from and count are sample indices, not bytes. readFully throws when the file ends before
     * count samples are read.
     */
    public static float[] read(RandomAccessFile pcm, long from, int count) throws IOException {
        float[] out = new float[count];
        byte[] bytes = new byte[65536];
        pcm.seek(44 + from * 2);
        int done = 0;
        while (done < count) {
            // 32768 samples fill the 65536-byte buffer exactly.
            int chunk = Math.min(32768, count - done);
            pcm.readFully(bytes, 0, chunk * 2);
            for (int i = 0; i < chunk; i++)
                out[done + i] = (short) (((bytes[i * 2] & 0xff) | ((bytes[i * 2 + 1] & 0xff) << 8))) / 32768f;
            done += chunk;
        }
        return out;
    }

    public static boolean onWifi(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
            // Ethernet counts as well as Wi-Fi. A null capability set, which happens with no
            // active network, yields false.
            return capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
        } catch (Exception e) {
            // Any failure of the lookup is treated as not on Wi-Fi.
            return false;
        }
    }
}
