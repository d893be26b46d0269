/*
 * Comparator ordering segments by duration, end minus start.
 */
package ae.jalrodor.tclogger;

import com.k2fsa.sherpa.onnx.OfflineSpeakerDiarizationSegment;

import java.util.Comparator;

/**
 * Raw Comparator over sherpa-onnx diarization segments, longest first.
 */
public final class SegmentComparator implements Comparator {
    public SegmentComparator() {}

    @Override
    public final int compare(Object obj, Object obj2) {
        OfflineSpeakerDiarizationSegment a = (OfflineSpeakerDiarizationSegment) obj, b = (OfflineSpeakerDiarizationSegment) obj2;
        // The arguments are swapped for descending order: durations 2.5 and 4.0 give a positive
        // result, so the 4.0 segment sorts first.
        return Float.compare(b.getEnd() - b.getStart(), a.getEnd() - a.getStart());
    }
}
