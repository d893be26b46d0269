package ae.jalrodor.tclogger;

/**
 * _id 0 stops, 1 loads the base model, and any other id relays the meter.
 */
public final class SpeechTask implements Runnable {
    public final int _id;
    public final Speech speech;

    public SpeechTask(Speech speech, int _id) {
        this._id = _id;
        this.speech = speech;
    }

    @Override
    public final void run() {
      switch (_id) {
        case 0: speech.stop(); break;
        case 1: speech.loadBase(); break;
        default: speech.startMeter(); break;
      }
    }
}
