package ae.jalrodor.tclogger;

// Runnable handing a byte array from a RecorderGattCallback to Recorder.feed; kind tells the callback.
public final class RecorderWriteTask implements Runnable {
    public final int kind;
    public final RecorderGattCallback callback;
    public final byte[] data;

    public RecorderWriteTask(RecorderGattCallback callback, byte[] data, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.data = data;
    }

    @Override
    public final void run() {
        // Kind 0 carries the value of the API 33 callback and every other value the copy made
        // before it; both are fed alike.
        callback.recorder.feed(data);
    }
}
