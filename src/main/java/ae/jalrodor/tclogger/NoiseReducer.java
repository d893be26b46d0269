/*
 * Cleans a mono float recording at 16 kHz in four passes over one working array: two high-pass
 * biquads, hum notches chosen by a Goertzel probe, an STFT spectral gate and a loudness gain.
 * clean() fixes the order of the passes. The helpers are stateless statics that share only the
 * constants, and biquad and fft rewrite their arrays in place. The spectral gate depends on fft
 * and on N being a power of two.
 */
package ae.jalrodor.tclogger;

import java.util.Arrays;

/**
 * A small noise-reduction pipeline for 16 kHz recordings: high-pass to
 * cut rumble → Goertzel probe for mains hum → notch the fundamental and
 * its harmonics → a spectral gate in the STFT domain → normalise.
 *
 * All the math lives here as pure statics over float samples.
 */
final class NoiseReducer {

    static final float RATE = 16000f;
    /**
     * FFT frame length; the radix-2 fft() works only on a power of two, so N must remain one.
     */
    static final int N = 512;
    static final int HOP = N / 4;
    static final int HALF = N / 2;

    private NoiseReducer() {
    }

    /** Direct-form I biquad, in place. c = {b0, b1, b2, a1, a2}. */
    public static void biquad(float[] x, float[] c) {
        // Filter state starts at zero on every call, so each pass treats the signal as preceded by
        // silence.
        float x1 = 0, x2 = 0, y1 = 0, y2 = 0;
        for (int i = 0; i < x.length; i++) {
            float v = x[i];
            // y[n] = b0·x[n] + b1·x[n−1] + b2·x[n−2] − a1·y[n−1] − a2·y[n−2], with a0 already
            // divided out by the coefficient builders.
            float y = c[2] * x2 + (c[1] * x1 + c[0] * v) - c[3] * y1 - c[4] * y2;
            x[i] = y;
            y2 = y1;
            y1 = y;
            x2 = x1;
            x1 = v;
        }
    }

    /** Full pipeline over one track's samples (a copy; input untouched). */
    public static float[] clean(float[] in) {
        // Up to 2048 samples come back as the same array, not a copy, so a caller must not treat
        // the result as independent of the input in that case.
        if (in.length <= N * 4) return in; // too short to STFT
        float[] x = in.clone();

        // 1. 4th-order 80 Hz high-pass (two cascaded Butterworth stages)
        //    to cut rumble, handling noise and DC.
        biquad(x, highPass(80f, 0.5412f));
        biquad(x, highPass(80f, 1.3066f));

        // 2. Mains hum: pick 50 or 60 Hz from the harmonic scores and
        //    notch that fundamental and its harmonics below 1 kHz.
        float mains = humFrequency(x);
        if (mains > 0) {
            // With at most 8 harmonics this notches 50 to 400 Hz for 50 Hz hum, or 60 to 480 Hz
            // for 60 Hz hum.
            for (int h = 1; h <= 8; h++) {
                float f = mains * h;
                if (f >= 1000) break; // hum is a low-harmonic thing
                biquad(x, notch(f, 30f));
            }
        }

        // 3. Spectral gate: subtract a noise estimate taken from the
        //    quiet frames, with the gain floored at 0.16 so no bin
        //    ever drops to digital zero.
        x = spectralGate(x);

        // 4. Normalise: lift quiet takes, tame hot ones.
        normalise(x);
        return x;
    }

    // --------------------------------------------------------------
    // Mains-hum probe
    // --------------------------------------------------------------

    /** Goertzel energy at one frequency (unnormalised). */
    public static double goertzel(float[] x, int n, double freq) {
        double k = 2.0 * Math.cos(TWOPI * freq / RATE);
        double s1 = 0, s2 = 0;
        for (int i = 0; i < n; i++) {
            double s0 = k * s1 + x[i] - s2;
            s2 = s1;
            s1 = s0;
        }
        // Squared magnitude of the component at freq after n samples, not normalised by n; freq
        // need not fall on an FFT bin.
        return s2 * s2 + s1 * s1 - k * s1 * s2;
    }

    /**
     * Energy of the 2nd–6th harmonics of base, relative to the mean
     * energy half a base frequency to either side of each harmonic (the
     * local noise floor). A steady hum tone gives a large ratio;
     * broadband noise gives about 1.
     */
    public static float humScore(float[] x, int n, float base) {
        double hum = 0, floor = 0;
        for (int j = 2; j <= 6; j++) {
            float f = base * j;
            hum += goertzel(x, n, f);
            float off = base / 2;
            // For base 50 the hum is measured at 100 to 300 Hz, and the floor is probed at 75/125,
            // 125/175, up to 275/325 Hz.
            floor += goertzel(x, n, f + off) + goertzel(x, n, f - off);
        }
        // floor/2 is the mean of the two side probes, summed over the harmonics; the 1e-12 floor
        // keeps silence from dividing by zero, and silence scores 0.
        return (float) (hum / Math.max(floor / 2, 1e-12));
    }

    /**
     * Scores 50 and 60 Hz hum over the first 8 s and returns the stronger
     * one when its score is above 6, else 0.
     */
    public static float humFrequency(float[] x) {
        int n = Math.min(x.length, 128000);
        float score50 = humScore(x, n, 50f);
        float score60 = humScore(x, n, 60f);
        return Math.max(score50, score60) > 6f ? (score50 >= score60 ? 50 : 60) : 0;
    }

    // --------------------------------------------------------------
    // Filters
    // --------------------------------------------------------------

    /** RBJ 2nd-order high-pass with quality factor q. */
    public static float[] highPass(float f0, float q) {
        double w0 = TWOPI * f0 / RATE;
        double alpha = Math.sin(w0) / (2 * q);
        double cw = Math.cos(w0);
        double a0 = 1 + alpha;
        return new float[]{
                (float) ((1 + cw) / 2 / a0), (float) (-(1 + cw) / a0),
                (float) ((1 + cw) / 2 / a0), (float) (-2 * cw / a0),
                (float) ((1 - alpha) / a0)
        };
    }

    /** RBJ notch / band-stop biquad. */
    public static float[] notch(float f0, float q) {
        double w0 = TWOPI * f0 / RATE;
        double alpha = Math.sin(w0) / (2 * q);
        double cw = Math.cos(w0);
        double a0 = 1 + alpha;
        return new float[]{
                (float) (1 / a0), (float) (-2 * cw / a0),
                (float) (1 / a0), (float) (-2 * cw / a0),
                (float) ((1 - alpha) / a0)
        };
    }

    // --------------------------------------------------------------
    // Spectral gate
    // --------------------------------------------------------------

    public static float[] spectralGate(float[] x) {
        // Periodic Hann window (i/N rather than i/(N−1)), applied before the FFT and again after
        // the inverse.
        float[] window = new float[N];
        for (int i = 0; i < N; i++)
            window[i] = (float) (0.5 - 0.5 * Math.cos(TWOPI * i / N));
        // Pad by N on both sides so every original sample is covered by
        // full frames (hop N/4, weighted overlap-add reconstruction).
        float[] padded = new float[x.length + N * 2];
        // Samples start at offset N; the zero padding lets the first and last samples fall under
        // several overlapping frames.
        System.arraycopy(x, 0, padded, N, x.length);
        // Example: 4096 samples give (4096+512)/128+1 = 37 frames; the last starts at 36·128 =
        // 4608 and ends at 5120, exactly the padded length.
        int frames = (x.length + N) / HOP + 1;
        float[][] spec = new float[frames][];
        float[][] specIm = new float[frames][];
        float[][] mag = new float[frames][HALF + 1];
        for (int f = 0; f < frames; f++) {
            float[] re = new float[N], im = new float[N];
            for (int i = 0; i < N; i++) re[i] = padded[f * HOP + i] * window[i];
            fft(re, im, false);
            spec[f] = re;
            specIm[f] = im;
            for (int k = 0; k <= HALF; k++)
                mag[f][k] = (float) Math.hypot(re[k], im[k]);
        }
        // Noise spectrum: the 15th-percentile magnitude of each bin
        // across all frames.
        float[] noise = new float[HALF + 1];
        float[] sorted = new float[frames];
        for (int k = 0; k <= HALF; k++) {
            for (int f = 0; f < frames; f++) sorted[f] = mag[f][k];
            Arrays.sort(sorted);
            // With 37 frames the index is 37·15/100 = 5, the sixth-smallest magnitude; min() keeps
            // very short inputs in range.
            noise[k] = sorted[Math.min(frames - 1, frames * 15 / 100)];
        }
        // Gain smoothing over time: a bin's gain may rise at once, but
        // falls only halfway toward the new value per frame.
        float[] prevGain = new float[HALF + 1];
        Arrays.fill(prevGain, 1);
        float[] out = new float[padded.length];
        float[] wsum = new float[padded.length];
        float[] raw = new float[HALF + 1], sm = new float[HALF + 1], sq = new float[HALF + 1];
        for (int f = 0; f < frames; f++) {
            for (int k = 0; k <= HALF; k++) {
                float p = mag[f][k] * mag[f][k];
                float np = noise[k] * noise[k];
                // Power subtraction with 1.5× over-subtraction: p = 3·np gives sqrt(1 − 0.5) ≈
                // 0.71, while p ≤ 1.5·np or an empty bin gives 0, which the next line floors to
                // 0.16.
                float g = p > 0 ? (float) Math.sqrt(Math.max(0, 1 - 1.5f * np / p)) : 0;
                raw[k] = Math.max(0.16f, g);
            }
            // Smooth the gains across neighbouring bins (1-2-1 kernel).
            System.arraycopy(raw, 0, sq, 0, HALF + 1);
            for (int k = 1; k < HALF; k++) sq[k] = (raw[k - 1] + raw[k] * 2 + raw[k + 1]) / 4;
            for (int k = 0; k <= HALF; k++) {
                float g = sq[k];
                // Example: a previous gain of 1.0 and a new one of 0.16 give 0.58, then 0.37 if
                // the next raw value is 0.16 again.
                if (g < prevGain[k]) g = 0.5f * g + 0.5f * prevGain[k];
                prevGain[k] = g;
                sm[k] = g;
            }
            float[] re = spec[f], im = specIm[f];
            for (int k = 0; k < N; k++) {
                // Using bin N−k for the upper half keeps the spectrum conjugate-symmetric, so the
                // inverse output is real and its imaginary part can be ignored.
                float g = sm[k <= HALF ? k : N - k]; // mirror onto the upper half
                re[k] *= g;
                im[k] *= g;
            }
            fft(re, im, true);
            for (int i = 0; i < N; i++) {
                // fft's inverse does not scale, hence the division by N; the output is windowed a
                // second time, and wsum collects window² so the division below undoes the combined
                // weighting.
                out[f * HOP + i] += re[i] / N * window[i];
                wsum[f * HOP + i] += window[i] * window[i];
            }
        }
        float[] result = new float[x.length];
        for (int i = 0; i < x.length; i++) {
            float w = wsum[i + N];
            result[i] = w > 1e-6f ? out[i + N] / w : 0;
        }
        return result;
    }

    // --------------------------------------------------------------
    // Normalise
    // --------------------------------------------------------------

    /**
     * Loudness normalisation over 100 ms blocks: the 90th-percentile
     * block RMS is lifted to 0.1, capped at a 20 dB lift, and the gain is
     * clamped so the peak stays at or below 0.89.
     */
    public static void normalise(float[] x) {
        int block = 1600; // 100 ms at 16 kHz
        int blocks = (x.length + block - 1) / block;
        float[] levels = new float[blocks];
        float peak = 0;
        for (int b = 0; b < blocks; b++) {
            int from = b * block;
            int to = Math.min(x.length, from + block);
            double sum = 0;
            for (int i = from; i < to; i++) {
                sum += x[i] * x[i];
                peak = Math.max(peak, Math.abs(x[i]));
            }
            levels[b] = (float) Math.sqrt(sum / Math.max(1, to - from));
        }
        Arrays.sort(levels);
        // Takes the 90th-percentile block; callers pass a non-empty array, which clean always does
        // because it only gets here with more than 2048 samples.
        float level = levels[blocks * 9 / 10];
        if (level <= 1e-5f) return; // silence
        // Example: level 0.02 gives 0.1/0.02 = 5; with a peak of 0.3 that would reach 1.5, so the
        // next line lowers the gain to 0.89/0.3 ≈ 2.97.
        float gain = Math.min(0.1f / level, 10f);
        if (peak * gain > 0.89f) gain = 0.89f / Math.max(peak, 1e-6f);
        for (int i = 0; i < x.length; i++) x[i] *= gain;
    }

    // --------------------------------------------------------------
    // FFT (iterative radix-2, in place)
    // --------------------------------------------------------------

    private static final double TWOPI = 6.283185307179586;

    /**
     * re and im must have the same power-of-two length; the forward transform uses e^(−i·2πk/n)
     * and the inverse uses e^(+i·2πk/n), with no 1/n scale.
     */
    public static void fft(float[] re, float[] im, boolean inverse) {
        int n = re.length;
        // Bit-reversal permutation: j runs as a reversed binary counter, and each pair is swapped
        // once, when i < j.
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            if (i < j) {
                float t = re[i];
                re[i] = re[j];
                re[j] = t;
                t = im[i];
                im[i] = im[j];
                im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            double ang = TWOPI / len * (inverse ? 1 : -1);
            float wRe = (float) Math.cos(ang), wIm = (float) Math.sin(ang);
            for (int i = 0; i < n; i += len) {
                float curRe = 1, curIm = 0;
                for (int k = 0; k < len / 2; k++) {
                    float uRe = re[i + k], uIm = im[i + k];
                    float vRe = re[i + k + len / 2] * curRe - im[i + k + len / 2] * curIm;
                    float vIm = re[i + k + len / 2] * curIm + im[i + k + len / 2] * curRe;
                    re[i + k] = uRe + vRe;
                    im[i + k] = uIm + vIm;
                    re[i + k + len / 2] = uRe - vRe;
                    im[i + k + len / 2] = uIm - vIm;
                    // Each twiddle factor is the previous one rotated by w, which avoids a cos/sin
                    // call per butterfly.
                    float nre = curRe * wRe - curIm * wIm;
                    curIm = curRe * wIm + curIm * wRe;
                    curRe = nre;
                }
            }
        }
    }
}
