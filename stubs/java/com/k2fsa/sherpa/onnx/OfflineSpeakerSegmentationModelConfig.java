// Plain stand-in for the speaker-diarization library's OfflineSpeakerSegmentationModelConfig type.
package com.k2fsa.sherpa.onnx;

/**
 * Threads, debug and provider are kept but unused by this stand-in.
 */
public class OfflineSpeakerSegmentationModelConfig {
    final OfflineSpeakerSegmentationPyannoteModelConfig pyannote;
    final int numThreads;
    final boolean debug;
    final String provider;

    public OfflineSpeakerSegmentationModelConfig(OfflineSpeakerSegmentationPyannoteModelConfig pyannote,
                                                 int numThreads, boolean debug, String provider) {
        this.pyannote = pyannote;
        this.numThreads = numThreads;
        this.debug = debug;
        this.provider = provider;
    }
}
