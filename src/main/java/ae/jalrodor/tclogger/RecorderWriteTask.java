package ae.jalrodor.tclogger;

// Runnable handing a byte array to one of two Recorder$2 handlers, chosen by kind.
public final class RecorderWriteTask implements Runnable {
    public final int kind;
    public final Recorder$2 recorder;
    public final byte[] data;

    public RecorderWriteTask(Recorder$2 recorder, byte[] data, int kind) {
        this.kind = kind;
        this.recorder = recorder;
        this.data = data;
    }

    @Override
    public final void run() {
        // Only kind 0 selects handleCharacteristicBytes; every other value, not just 1, goes to
        // handleCharacteristicData.
        switch (kind) {
            case 0: Recorder$2.handleCharacteristicBytes(recorder, data); break;
            default: Recorder$2.handleCharacteristicData(recorder, data); break;
        }
    }
}
