/*
 * Runs one Recorder operation picked by the action code: 0 calls retry, 1 calls flush, and any
 * other value clears pushQueued before calling pushState.
 */
package ae.jalrodor.tclogger;

public final class RecorderTask implements Runnable {
    public final int action;
    public final Recorder recorder;

    public RecorderTask(Recorder recorder, int action) {
        this.action = action;
        this.recorder = recorder;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                recorder.retry();
                break;
            case 1:
                recorder.flush();
                break;
            default:
                recorder.pushQueued = false;
                recorder.pushState();
                break;
        }
    }
}
