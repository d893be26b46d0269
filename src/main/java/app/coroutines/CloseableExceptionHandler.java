package app.coroutines;

import java.io.Closeable;

public abstract class CloseableExceptionHandler extends AbstractExceptionHandler implements Closeable {
    static {
        // Reads AbstractExceptionHandler.Key while this class initializes; the class adds nothing
        // else.
        U0.b.d(AbstractExceptionHandler.Key, "baseKey");
    }
}
