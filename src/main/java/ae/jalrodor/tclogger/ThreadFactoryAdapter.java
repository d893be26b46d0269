package ae.jalrodor.tclogger;

import java.util.concurrent.ThreadFactory;

/**
 * _id 0 builds the OCR thread, and every other id a background thread.
 */
public final class ThreadFactoryAdapter implements ThreadFactory {
    public final int _id;

    public ThreadFactoryAdapter(int _id) {
        this._id = _id;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
      switch (_id) {
        case 0: return new Thread(runnable, "tc-ocr");
        default: return new Thread(runnable, "tc-bg");
      }
    }
}
