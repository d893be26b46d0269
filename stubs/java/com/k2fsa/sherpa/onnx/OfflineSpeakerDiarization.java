// Plain stand-in for the speaker-diarization library's OfflineSpeakerDiarization type.
package com.k2fsa.sherpa.onnx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Reads no model. Segments are the voiced stretches of 16 kHz samples (20 ms frames whose RMS
 * reaches the pyannote level times the 95th-percentile frame RMS; gaps under mergeGap joined,
 * stretches under 0.2 s dropped). Speakers come from merging the closest stretch features
 * (see SpeakerEmbeddingExtractor) down to numClusters, or while closer than threshold when
 * numClusters is not above 0; labels run from 0 in order of first appearance.
 */
public class OfflineSpeakerDiarization {
    static final int RATE = 16000;
    static final float MIN_STRETCH = 0.2f;
    final OfflineSpeakerDiarizationConfig config;

    // assets is accepted for the caller's sake and not used.
    public OfflineSpeakerDiarization(Object assets, OfflineSpeakerDiarizationConfig config) {
        this.config = config;
    }

    /**
     * Fixed at 16000 here; sherpa-onnx reports the segmentation model's sample rate.
     */
    public int sampleRate() { return RATE; }

    /**
     * Does nothing here; in sherpa-onnx it frees the native diarizer.
     */
    public void release() {}

    /**
     * callback gets (stretches measured, stretch count, ms since the start) after each stretch;
     * a non-zero return stops the run, which then returns no segments. arg is not used.
     */
    public OfflineSpeakerDiarizationSegment[] processWithCallback(
            float[] samples, OfflineSpeakerDiarizationCallback callback, long arg) {
        long started = System.currentTimeMillis();
        List<int[]> stretches = stretches(samples);
        int n = stretches.size();
        double[][] features = new double[n][];
        List<Double> pitches = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            int[] s = stretches.get(i);
            float[] f = SpeakerEmbeddingExtractor.feature(samples, s[0], s[1], RATE);
            features[i] = new double[] {f[0], f[1]};
            if (!Float.isNaN(f[0])) pitches.add((double) f[0]);
            if (callback != null
                    && callback.invoke(i + 1, n, System.currentTimeMillis() - started) != 0)
                return new OfflineSpeakerDiarizationSegment[0];
        }
        // a stretch with no pitched frame takes the median pitch, so only its crossings count
        double fill = pitches.isEmpty() ? 0 : SpeakerEmbeddingExtractor.median(pitches);
        for (double[] f : features) if (Double.isNaN(f[0])) f[0] = fill;
        int[] labels = cluster(stretches, features);
        OfflineSpeakerDiarizationSegment[] out = new OfflineSpeakerDiarizationSegment[n];
        for (int i = 0; i < n; i++)
            out[i] = new OfflineSpeakerDiarizationSegment((float) stretches.get(i)[0] / RATE,
                    (float) stretches.get(i)[1] / RATE, labels[i]);
        return out;
    }

    // {first sample, end sample} of each voiced stretch
    List<int[]> stretches(float[] x) {
        int frame = RATE / 50, count = x.length / frame;
        double[] rms = new double[count];
        for (int f = 0; f < count; f++) {
            double sum = 0;
            for (int i = f * frame; i < (f + 1) * frame; i++) sum += x[i] * x[i];
            rms[f] = Math.sqrt(sum / frame);
        }
        List<int[]> out = new ArrayList<>();
        if (count == 0) return out;
        double[] sorted = rms.clone();
        Arrays.sort(sorted);
        float level = config.segmentation.pyannote.level;
        double limit = Math.max(1e-3, (level > 0 ? level : 0.1) * sorted[(int) (count * 0.95)]);
        int gap = Math.round(config.mergeGap * RATE);
        for (int f = 0; f < count; f++) {
            if (rms[f] < limit) continue;
            int from = f * frame;
            while (f + 1 < count && rms[f + 1] >= limit) f++;
            int to = (f + 1) * frame;
            int[] last = out.isEmpty() ? null : out.get(out.size() - 1);
            if (last != null && from - last[1] < gap) last[1] = to;
            else out.add(new int[] {from, to});
        }
        out.removeIf(s -> s[1] - s[0] < MIN_STRETCH * RATE);
        return out;
    }

    // Centroid merging weighted by stretch length; labels renumbered by first appearance.
    int[] cluster(List<int[]> stretches, double[][] features) {
        int n = features.length;
        FastClusteringConfig c = config.clustering;
        List<double[]> centres = new ArrayList<>();
        List<Double> weights = new ArrayList<>();
        List<List<Integer>> members = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            centres.add(features[i].clone());
            weights.add((double) (stretches.get(i)[1] - stretches.get(i)[0]));
            members.add(new ArrayList<>(Collections.singletonList(i)));
        }
        while (centres.size() > Math.max(1, c.numClusters)) {
            int bi = -1, bj = -1;
            double best = Double.MAX_VALUE;
            for (int i = 0; i < centres.size(); i++)
                for (int j = i + 1; j < centres.size(); j++) {
                    double d = distance(centres.get(i), centres.get(j));
                    if (d < best) { best = d; bi = i; bj = j; }
                }
            // Here threshold bounds the pitch and crossing-rate distance below; in sherpa-onnx it
            // bounds the distance between neural speaker embeddings.
            if (c.numClusters <= 0 && best > c.threshold) break;
            double wi = weights.get(bi), wj = weights.get(bj);
            double[] a = centres.get(bi), b = centres.get(bj);
            for (int k = 0; k < a.length; k++) a[k] = (a[k] * wi + b[k] * wj) / (wi + wj);
            weights.set(bi, wi + wj);
            members.get(bi).addAll(members.get(bj));
            centres.remove(bj);
            weights.remove(bj);
            members.remove(bj);
        }
        int[] group = new int[n];
        for (int g = 0; g < members.size(); g++) for (int i : members.get(g)) group[i] = g;
        int[] label = new int[members.size()];
        Arrays.fill(label, -1);
        int next = 0;
        int[] out = new int[n];
        for (int i = 0; i < n; i++) {
            if (label[group[i]] < 0) label[group[i]] = next++;
            out[i] = label[group[i]];
        }
        if (c.debug)
            System.err.println("stand-in diarization: " + n + " stretches, " + next + " speakers");
        return out;
    }

    // pitch counts fully, zero-crossing rate at half weight
    static double distance(double[] a, double[] b) {
        double dp = a[0] - b[0], dz = (a[1] - b[1]) * 0.5;
        return Math.sqrt(dp * dp + dz * dz);
    }
}
