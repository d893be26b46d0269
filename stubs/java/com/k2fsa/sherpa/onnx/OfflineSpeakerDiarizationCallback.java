// Plain stand-in for the speaker-diarization library's progress callback type.
package com.k2fsa.sherpa.onnx;

/**
 * Called after each stretch is measured; a non-zero return stops the run.
 */
public interface OfflineSpeakerDiarizationCallback {
    int invoke(int processed, int total, long elapsedMs);
}
