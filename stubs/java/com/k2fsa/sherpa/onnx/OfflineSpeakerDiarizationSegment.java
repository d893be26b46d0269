// Plain stand-in for the speaker-diarization library's OfflineSpeakerDiarizationSegment type.
package com.k2fsa.sherpa.onnx;

/**
 * One voiced stretch: start and end in seconds from the first sample, speaker from 0.
 */
public class OfflineSpeakerDiarizationSegment {
    private final float start;
    private final float end;
    private final int speaker;

    public OfflineSpeakerDiarizationSegment(float start, float end, int speaker) {
        this.start = start;
        this.end = end;
        this.speaker = speaker;
    }

    public float getStart() { return start; }

    public float getEnd() { return end; }

    public int getSpeaker() { return speaker; }
}
