/*
 * Ignores its argument and returns a new empty ArrayList on every call.
 */
package ae.jalrodor.tclogger;

import java.util.function.Function;

public final class SpeakerLabelFunction implements Function {
    public SpeakerLabelFunction() {}

    @Override
    public final Object apply(Object obj) {
        return new java.util.ArrayList<>();
    }
}
