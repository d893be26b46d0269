package ae.jalrodor.tclogger;

/**
 * id 0 reports base-model progress, 1 reports small-model progress, and any other id reports
 * diarization progress, all to the bridge.
 */
public final class BridgeProgressListener implements Whisper.Progress {
    public final int id;
    public final MainActivity.Bridge bridge;

    public BridgeProgressListener(MainActivity.Bridge bridge, int id) {
        this.id = id;
        this.bridge = bridge;
    }

    @Override
    public final void on(double fraction) {
      switch (id) {
        case 0: bridge.reportBaseModelProgress(fraction); break;
        case 1: bridge.reportSmallModelProgress(fraction); break;
        default: bridge.reportDiarizeProgress(fraction); break;
      }
    }
}
