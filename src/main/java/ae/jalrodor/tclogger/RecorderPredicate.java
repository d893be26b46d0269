package ae.jalrodor.tclogger;

import java.util.function.Predicate;

public final class RecorderPredicate implements Predicate {
    @Override
    public final boolean test(Object obj) {
        // Adapts Recorder.matches to Predicate; an argument that is not a Request throws
        // ClassCastException.
        return Recorder.matches((Recorder.Request) obj);
    }
}
