package ae.jalrodor.tclogger;

/**
 * _id 0 starts Whisper and 1 reports OCR, both passing first and second in that order. Any other
 * id goes to runPrintHtml.
 */
public final class BridgeTwoStringTask implements Runnable {
    public final int _id;
    public final String first;
    public final String second;
    public final MainActivity.Bridge bridge;

    public BridgeTwoStringTask(MainActivity.Bridge bridge, String first, String second, int _id) {
        this._id = _id;
        this.bridge = bridge;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
      switch (_id) {
        case 0: MainActivity.Bridge.runWhisperStart(bridge, first, second); break;
        case 1: MainActivity.Bridge.runOcrReport(bridge, first, second); break;
        default: MainActivity.Bridge.runPrintHtml(bridge, first, second); break;
      }
    }
}
