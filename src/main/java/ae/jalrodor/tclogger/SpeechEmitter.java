/*
 * Forwards each speech event's kind and payload unchanged to MainActivity.onSpeech.
 */
package ae.jalrodor.tclogger;

public final class SpeechEmitter implements Speech.Emit {
    public SpeechEmitter() {}

    @Override
    public final void on(String kind, String payload) {
        MainActivity.onSpeech(kind, payload);
    }
}
