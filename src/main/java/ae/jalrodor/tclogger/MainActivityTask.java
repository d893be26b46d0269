package ae.jalrodor.tclogger;

/**
 * Ids 0 to 3 pick a specific action, and every other id falls through to startListening.
 */
public final class MainActivityTask implements Runnable {
    public final int _id;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int _id) {
        this._id = _id;
        this.activity = activity;
    }

    @Override
    public final void run() {
      switch (_id) {
        case 0: MainActivity.runStartMeter(activity); break;
        case 1: MainActivity.startRecorder(activity); break;
        case 2: activity.bleScan(); break;
        case 3: MainActivity.resumeListening(activity); break;
        default: activity.startListening(); break;
      }
    }
}
