package ae.jalrodor.tclogger;

/**
 * _id 0 reports base-model progress, 1 reports small-model progress, and any other id reports
 * diarization progress, all to the bridge.
 */
public final class BridgeProgressListener implements Whisper.Progress {
    public final int _id;
    public final MainActivity.Bridge bridge;

    public BridgeProgressListener(MainActivity.Bridge bridge, int _id) {
        this._id = _id;
        this.bridge = bridge;
    }

    @Override
    public final void on(double fraction) {
      switch (_id) {
        case 0: bridge.reportBaseModelProgress(fraction); break;
        case 1: bridge.reportSmallModelProgress(fraction); break;
        default: bridge.reportDiarizeProgress(fraction); break;
      }
    }
}
