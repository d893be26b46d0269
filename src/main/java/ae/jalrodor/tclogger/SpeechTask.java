package ae.jalrodor.tclogger;

/**
 * id 0 stops, 1 loads the base model, and any other id relays the meter.
 */
public final class SpeechTask implements Runnable {
    public final int id;
    public final Speech speech;

    public SpeechTask(Speech speech, int id) {
        this.id = id;
        this.speech = speech;
    }

    @Override
    public final void run() {
      switch (id) {
        case 0: speech.stop(); break;
        case 1: speech.loadBase(); break;
        default: speech.startMeter(); break;
      }
    }
}
