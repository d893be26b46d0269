// Plain stand-in for the speaker-diarization library's OfflineSpeakerDiarizationConfig type.
package com.k2fsa.sherpa.onnx;

/**
 * In this stand-in, silences shorter than mergeGap seconds join the stretches on either side;
 * minDuration is kept but unused (stretches under 0.2 s are always dropped).
 */
public class OfflineSpeakerDiarizationConfig {
    final OfflineSpeakerSegmentationModelConfig segmentation;
    final SpeakerEmbeddingExtractorConfig embedding;
    final FastClusteringConfig clustering;
    final float mergeGap;
    final float minDuration;

    public OfflineSpeakerDiarizationConfig(OfflineSpeakerSegmentationModelConfig segmentation,
                                           SpeakerEmbeddingExtractorConfig embedding,
                                           FastClusteringConfig clustering,
                                           float mergeGap, float minDuration) {
        this.segmentation = segmentation;
        this.embedding = embedding;
        this.clustering = clustering;
        this.mergeGap = mergeGap;
        this.minDuration = minDuration;
    }
}
