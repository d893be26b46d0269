package ae.jalrodor.tclogger;

import com.k2fsa.sherpa.onnx.OfflineSpeakerDiarizationSegment;

import java.util.Comparator;

/**
 * Raw Comparator over sherpa-onnx diarization segments, ordered by Diarize.compareByDuration.
 */
public final class SegmentComparator implements Comparator {
    public SegmentComparator() {}

    @Override
    public final int compare(Object obj, Object obj2) {
        return Diarize.compareByDuration((OfflineSpeakerDiarizationSegment) obj, (OfflineSpeakerDiarizationSegment) obj2);
    }
}
