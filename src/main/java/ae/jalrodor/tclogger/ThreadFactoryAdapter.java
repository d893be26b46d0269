package ae.jalrodor.tclogger;

import java.util.concurrent.ThreadFactory;

/**
 * id 0 builds the OCR thread, and every other id a background thread.
 */
public final class ThreadFactoryAdapter implements ThreadFactory {
    public final int id;

    public ThreadFactoryAdapter(int id) {
        this.id = id;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
      switch (id) {
        case 0: return new Thread(runnable, "tc-ocr");
        default: return new Thread(runnable, "tc-bg");
      }
    }
}
