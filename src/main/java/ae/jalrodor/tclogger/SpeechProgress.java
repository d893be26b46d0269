/*
 * Relays a Whisper.Progress fraction for one tag to Speech: kind 0 goes to diarizeRunning, kind 1
 * is emitted as an "improve" event whose JSON quotes the tag and marks it downloading, and any
 * other kind goes to diarizeDownload.
 */
package ae.jalrodor.tclogger;

// Whisper.Progress that relays the progress for tag to a Speech handler chosen by kind.
public final class SpeechProgress implements Whisper.Progress {
    public final Speech speech;
    public final String tag;
    public final int kind;

    public SpeechProgress(Speech speech, String tag, int kind) {
        this.kind = kind;
        this.speech = speech;
        this.tag = tag;
    }

    @Override
    public final void on(double fraction) {
        switch (kind) {
            case 0: speech.diarizeRunning(tag, fraction); break;
            case 1: speech.emit.on("improve", "{\"id\":" + org.json.JSONObject.quote(tag) + ",\"state\":\"downloading\",\"p\":" + fraction + "}"); break;
            default: speech.diarizeDownload(tag, fraction); break;
        }
    }
}
