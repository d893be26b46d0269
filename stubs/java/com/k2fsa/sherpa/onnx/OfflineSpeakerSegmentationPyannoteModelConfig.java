// Plain stand-in for the speaker-diarization library's OfflineSpeakerSegmentationPyannoteModelConfig type.
package com.k2fsa.sherpa.onnx;

/**
 * The model path is kept but never opened. In this stand-in, level is the voiced-frame energy
 * threshold as a fraction of the signal's loud-frame level.
 */
public class OfflineSpeakerSegmentationPyannoteModelConfig {
    final String model;
    final float level;

    public OfflineSpeakerSegmentationPyannoteModelConfig(String model, float level) {
        this.model = model;
        this.level = level;
    }
}
