/*
 * Runs one MainActivity action chosen by id; id 3 and every unmatched id start listening.
 */
package ae.jalrodor.tclogger;

public final class MainActivityTask implements Runnable {
    public final int id;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int id) {
        this.id = id;
        this.activity = activity;
    }

    @Override
    public final void run() {
      switch (id) {
        case 0: activity.startMeterLater(); break;
        case 1: activity.recorder().start(); break;
        case 2: activity.bleScan(); break;
        case 3: activity.startListening();
          // Only id 3 then applies CallGuard, and only if speechOn is true after startListening
          // returns.
          if (activity.speechOn) CallGuard.apply(activity.getApplicationContext()); break;
        default: activity.startListening(); break;
      }
    }
}
