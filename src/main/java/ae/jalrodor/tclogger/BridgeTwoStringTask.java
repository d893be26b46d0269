package ae.jalrodor.tclogger;

/**
 * id 0 starts Whisper and 1 reports OCR, both passing first and second in that order. Any other
 * id prints the HTML.
 */
public final class BridgeTwoStringTask implements Runnable {
    public final int id;
    public final String first;
    public final String second;
    public final MainActivity.Bridge bridge;

    public BridgeTwoStringTask(MainActivity.Bridge bridge, String first, String second, int id) {
        this.id = id;
        this.bridge = bridge;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
      switch (id) {
        case 0: bridge.whisperStart(first, second); break;
        case 1: MainActivity.post("window.__tcNative&&__tcNative('ocr'," + MainActivity.q(first) + "," + MainActivity.q(second) + ")"); break;
        default: bridge.printHtml(first, second); break;
      }
    }
}
