package ae.jalrodor.tclogger;

/**
 * id picks the bridge call that receives text: 0 starts speech, 1 closes the LAN link, and others
 * share it.
 */
public final class BridgeTextTask implements Runnable {
    public final int id;
    public final MainActivity.Bridge bridge;
    public final String text;

    public BridgeTextTask(MainActivity.Bridge bridge, String text, int id) {
        this.id = id;
        this.bridge = bridge;
        this.text = text;
    }

    @Override
    public final void run() {
      switch (id) {
        case 0: bridge.speechStart(text); break;
        case 1: bridge.lanClose(text); break;
        default: bridge.shareText(text); break;
      }
    }
}
