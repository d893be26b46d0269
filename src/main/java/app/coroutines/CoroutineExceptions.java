package app.coroutines;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceConfigurationError;

import kotlinx.coroutines.android.AndroidExceptionPreHandler;

public abstract class CoroutineExceptions {
    public static final List handlers;

    static {
        Iterator it;
        try {
            // Any failure while building the handler list surfaces as ServiceConfigurationError
            // during class initialization.
            it = Arrays.asList(new ExceptionHandler[]{new AndroidExceptionPreHandler()}).iterator();
        } catch (Throwable th) {
            throw new ServiceConfigurationError(th.getMessage(), th);
        }
        U0.b.d(it, "<this>");
        Y0.e_2 wrapped = new Y0.e_2(it);
        handlers = Y0.c_2.a(new Y0.a_2(wrapped));
    }

    public static final void handleUncaught(Throwable exception) {
        Q0.i_2 emptyContext = Q0.i_2.a;
        Iterator it = handlers.iterator();
        while (it.hasNext()) {
            try {
                ((ExceptionHandler) it.next()).handleException(emptyContext, exception);
            } catch (Throwable th) {
                // A throwing handler does not stop the loop; its failure goes to the current
                // thread's uncaught handler, wrapped around the original exception unless it
                // rethrew that same one.
                Thread threadCurrentThread = Thread.currentThread();
                Thread.UncaughtExceptionHandler uncaughtExceptionHandler = threadCurrentThread.getUncaughtExceptionHandler();
                Throwable reported = exception;
                if (exception != th) {
                    RuntimeException runtimeException = new RuntimeException("Exception while trying to handle coroutine exception", th);
                    m0.m_2.a(runtimeException, exception);
                    reported = runtimeException;
                }
                uncaughtExceptionHandler.uncaughtException(threadCurrentThread, reported);
            }
        }
        Thread threadCurrentThread2 = Thread.currentThread();
        // Failures here are swallowed so the final report below still happens.
        try {
            m0.m_2.a(exception, new a1.j_2());
        } catch (Throwable unused) {
        }
        // After every handler has run, the original exception goes to the thread's own uncaught
        // handler.
        threadCurrentThread2.getUncaughtExceptionHandler().uncaughtException(threadCurrentThread2, exception);
    }
}
