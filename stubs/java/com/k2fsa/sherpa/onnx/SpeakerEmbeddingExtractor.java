// Plain stand-in for the speaker-diarization library's SpeakerEmbeddingExtractor type.
package com.k2fsa.sherpa.onnx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads no model: the "embedding" of a slice is {pitch, zero-crossing rate}, both in octaves
 * (pitch relative to 100 Hz, crossings relative to 1000 per second), taken as medians over the
 * slice's louder frames.
 */
public class SpeakerEmbeddingExtractor {
    final SpeakerEmbeddingExtractorConfig config;

    // assets is accepted for the caller's sake and not used.
    public SpeakerEmbeddingExtractor(Object assets, SpeakerEmbeddingExtractorConfig config) {
        this.config = config;
    }

    public OnlineStream createStream() { return new OnlineStream(); }

    // Ready once input is finished and at least 0.1 s has been given.
    public boolean isReady(OnlineStream stream) {
        return stream.finished && stream.samples.length >= stream.sampleRate / 10;
    }

    // A slice with no pitched frame reports pitch 0 (100 Hz).
    public float[] compute(OnlineStream stream) {
        // Always two values here, while the library's compute returns an embedding as long as the
        // model's dimension.
        float[] f = feature(stream.samples, 0, stream.samples.length, stream.sampleRate);
        if (Float.isNaN(f[0])) f[0] = 0f;
        return f;
    }

    /**
     * Does nothing here, whereas the library's release frees the native extractor so it can't be
     * used again.
     */
    public void release() {}

    // {pitch octaves or NaN when no frame is pitched, zero-crossing octaves} of x[from, to).
    static float[] feature(float[] x, int from, int to, int rate) {
        int win = rate / 50, hop = rate / 25;
        int minLag = rate / 400, maxLag = rate / 60;
        List<double[]> frames = new ArrayList<>();
        double loudest = 0;
        for (int s = from; s + win <= to; s += hop) {
            double mean = 0, energy = 0;
            for (int i = s; i < s + win; i++) mean += x[i];
            mean /= win;
            for (int i = s; i < s + win; i++) energy += (x[i] - mean) * (x[i] - mean);
            frames.add(new double[] {s, energy, mean});
            loudest = Math.max(loudest, energy);
        }
        List<Double> pitches = new ArrayList<>(), crossings = new ArrayList<>();
        for (double[] fr : frames) {
            // only frames within 15 dB of the slice's loudest are measured
            if (fr[1] <= 0 || fr[1] < loudest * 0.03) continue;
            int s = (int) fr[0];
            double mean = fr[2];
            int zc = 0;
            for (int i = s + 1; i < s + win; i++)
                if ((x[i] - mean >= 0) != (x[i - 1] - mean >= 0)) zc++;
            crossings.add((double) zc * rate / win);
            // normalised autocorrelation; the shortest lag whose peak is within 90% of the best
            // wins, so a doubled period does not halve the pitch
            int lags = Math.min(maxLag, to - s - win);
            if (lags <= minLag) continue;
            double[] r = new double[lags + 2];
            double best = 0;
            for (int lag = minLag; lag <= lags; lag++) {
                double xy = 0, yy = 0;
                for (int i = s; i < s + win; i++) {
                    double a = x[i] - mean, b = x[i + lag] - mean;
                    xy += a * b;
                    yy += b * b;
                }
                r[lag] = yy > 0 ? xy / Math.sqrt(fr[1] * yy) : 0;
                best = Math.max(best, r[lag]);
            }
            if (best < 0.5) continue;
            for (int lag = minLag + 1; lag < lags; lag++) {
                if (r[lag] >= 0.9 * best && r[lag] >= r[lag - 1] && r[lag] >= r[lag + 1]) {
                    pitches.add((double) rate / lag);
                    break;
                }
            }
        }
        double pitch = pitches.isEmpty() ? Double.NaN : log2(median(pitches) / 100);
        double zcr = crossings.isEmpty() ? 0 : log2(Math.max(1, median(crossings)) / 1000);
        return new float[] {(float) pitch, (float) zcr};
    }

    static double median(List<Double> values) {
        double[] v = new double[values.size()];
        for (int i = 0; i < v.length; i++) v[i] = values.get(i);
        Arrays.sort(v);
        return v[v.length / 2];
    }

    static double log2(double v) { return Math.log(v) / Math.log(2); }
}
