package ae.jalrodor.tclogger;

// Runnable dispatching on kind: 0 and 1 run a RecorderGattCallback handler on target,
// any other kind reads from the Lan.Peer in target.
public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public TaskRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // Every kind other than 0 or 1 casts target to Lan.Peer, so a mismatched kind and target
        // throws ClassCastException.
        switch (kind) {
            case 0:
            case 1: { Recorder recorder = ((RecorderGattCallback) target).recorder; recorder.busy = false; recorder.flush(); } break;
            default: ((Lan.Peer) target).read(); break;
        }
    }
}
