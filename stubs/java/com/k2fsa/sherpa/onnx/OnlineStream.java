// Plain stand-in for the speaker-diarization library's OnlineStream type.
package com.k2fsa.sherpa.onnx;

import java.util.Arrays;

/**
 * Collects samples for SpeakerEmbeddingExtractor; the rate is that of the last accepted slice.
 */
public class OnlineStream {
    float[] samples = new float[0];
    int sampleRate = 16000;
    boolean finished;

    public void acceptWaveform(float[] slice, int sampleRate) {
        int old = samples.length;
        samples = Arrays.copyOf(samples, old + slice.length);
        System.arraycopy(slice, 0, samples, old, slice.length);
        this.sampleRate = sampleRate;
    }

    public void inputFinished() { finished = true; }

    /**
     * Release here only empties the buffer; the library's release frees the native stream.
     */
    public void release() { samples = new float[0]; }
}
