package ae.jalrodor.tclogger;

import java.net.ServerSocket;

/**
 * _id selects the call and the casts: 0 accepts on a ServerSocket, 1 reports a share error, and
 * others pass arg to runJsNow.
 */
public final class LanServerTask implements Runnable {
    public final int _id;
    public final Object target;
    public final Object arg;

    public LanServerTask(int _id, Object target, Object arg) {
        this._id = _id;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void run() {
      switch (_id) {
        case 0: Lan.runAccept((Lan) target, (ServerSocket) arg); break;
        case 1: MainActivity.Bridge.runShareError((MainActivity.Bridge) target, (Throwable) arg); break;
        default: MainActivity.runJsNow((MainActivity) target, (String) arg); break;
      }
    }
}
