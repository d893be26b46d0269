package ae.jalrodor.tclogger;

// Runnable dispatching on kind: 0 and 1 run a Recorder$2 handler on target,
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
        int kind = this.kind;
        Object target = this.target;
        // Every kind other than 0 or 1 casts target to Lan.Peer, so a mismatched kind and target
        // throws ClassCastException.
        switch (kind) {
            case 0: Recorder$2.handleDescriptorWritten((Recorder$2) target); break;
            case 1: Recorder$2.handleCharacteristicWritten((Recorder$2) target); break;
            default: ((Lan.Peer) target).read(); break;
        }
    }
}
