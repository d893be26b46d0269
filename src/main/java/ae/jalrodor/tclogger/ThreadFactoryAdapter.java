package ae.jalrodor.tclogger;

import java.util.concurrent.ThreadFactory;

/**
 * _id 0 builds threads through newOcrThread, and every other id uses newBgThread.
 */
public final class ThreadFactoryAdapter implements ThreadFactory {
    public final int _id;

    public ThreadFactoryAdapter(int _id) {
        this._id = _id;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
      switch (_id) {
        case 0: return MainActivity.newOcrThread(runnable);
        default: return MainActivity.newBgThread(runnable);
      }
    }
}
