package ae.jalrodor.tclogger;

/**
 * Ids 0 to 10 each run one bridge action, and every other id, including negatives, prints.
 * Ids are positional, so renumbering a case changes what every constructor call with that id does.
 */
public final class BridgeActionTask implements Runnable {
    public final int id;
    public final MainActivity.Bridge bridge;

    public BridgeActionTask(MainActivity.Bridge bridge, int id) {
        this.id = id;
        this.bridge = bridge;
    }

    @Override
    public final void run() {
      switch (id) {
        case 0: bridge.recorderStop(); break;
        case 1: bridge.diarizeDownload(); break;
        case 2: bridge.speechStop(); break;
        case 3: bridge.openDndAccess(); break;
        case 4: bridge.openAppSettings(); break;
        case 5: bridge.whisperStop(); break;
        case 6: bridge.bleStart(); break;
        case 7: bridge.bleStop(); break;
        case 8: bridge.predownloadModels(); break;
        case 9: bridge.recorderStart(); break;
        case 10: bridge.audioMeter(true); break;
        default: bridge.print(); break;
      }
    }
}
