package ae.jalrodor.tclogger;

import java.util.function.Predicate;

public final class RecorderPredicate implements Predicate {
    @Override
    public final boolean test(Object obj) {
        // Matches queued set and circle requests; an argument that is not a Request throws
        // ClassCastException.
        Recorder.Request q = (Recorder.Request) obj;
        return q.kind.equals("set") || q.kind.equals("circle");
    }
}
