package ae.jalrodor.tclogger;

/**
 * Passes flag to one bridge toggle: id 0 for LAN browsing, 1 for fullscreen, and any other id for
 * keep-awake.
 */
public final class BridgeFlagTask implements Runnable {
    public final int id;
    public final boolean flag;
    public final MainActivity.Bridge bridge;

    public BridgeFlagTask(MainActivity.Bridge bridge, boolean flag, int id) {
        this.id = id;
        this.bridge = bridge;
        this.flag = flag;
    }

    @Override
    public final void run() {
      switch (id) {
        case 0: bridge.lanBrowse(flag); break;
        case 1: bridge.fullscreen(flag); break;
        default: bridge.keepAwake(flag); break;
      }
    }
}
