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
        // Kind 0 relays diarization run progress and 1 improve progress; any other value relays
        // download progress, with tag passed unchanged.
        switch (kind) {
            case 0: Speech.relayDiarizeRun(speech, tag, fraction); break;
            case 1: Speech.relayImproveProgress(speech, tag, fraction); break;
            default: Speech.relayDiarizeDownload(speech, tag, fraction); break;
        }
    }
}
