package app.coroutines;

public interface ExceptionHandler extends Q0.f_2 {
    /**
     * Called by CoroutineExceptions.handleUncaught for every registered handler, in list order.
     */
    void handleException(Q0.h_2 context, Throwable exception);
}
