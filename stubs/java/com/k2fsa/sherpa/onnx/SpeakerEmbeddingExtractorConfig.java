// Plain stand-in for the speaker-diarization library's SpeakerEmbeddingExtractorConfig type.
package com.k2fsa.sherpa.onnx;

/**
 * The model path is kept but never opened; threads, debug and provider are unused.
 */
public class SpeakerEmbeddingExtractorConfig {
    final String model;
    final int numThreads;
    final boolean debug;
    final String provider;

    public SpeakerEmbeddingExtractorConfig(String model, int numThreads, boolean debug, String provider) {
        this.model = model;
        this.numThreads = numThreads;
        this.debug = debug;
        this.provider = provider;
    }
}
