package ae.jalrodor.tclogger;

/**
 * Ids 0 to 10 each run one bridge action, and every other id, including negatives, runs runPrint.
 * Ids are positional, so renumbering a case changes what every constructor call with that id does.
 */
public final class BridgeActionTask implements Runnable {
    public final int _id;
    public final MainActivity.Bridge bridge;

    public BridgeActionTask(MainActivity.Bridge bridge, int _id) {
        this._id = _id;
        this.bridge = bridge;
    }

    @Override
    public final void run() {
      switch (_id) {
        case 0: MainActivity.Bridge.runRecorderStop(bridge); break;
        case 1: MainActivity.Bridge.runDiarizeDownload(bridge); break;
        case 2: MainActivity.Bridge.runSpeechStop(bridge); break;
        case 3: MainActivity.Bridge.runOpenDndAccess(bridge); break;
        case 4: MainActivity.Bridge.runOpenAppSettings(bridge); break;
        case 5: MainActivity.Bridge.runWhisperStop(bridge); break;
        case 6: MainActivity.Bridge.runBleStart(bridge); break;
        case 7: MainActivity.Bridge.runBleStop(bridge); break;
        case 8: MainActivity.Bridge.runPredownloadModels(bridge); break;
        case 9: MainActivity.Bridge.runRecorderStart(bridge); break;
        case 10: MainActivity.Bridge.runAudioMeter(bridge); break;
        default: MainActivity.Bridge.runPrint(bridge); break;
      }
    }
}
