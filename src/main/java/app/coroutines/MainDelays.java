package app.coroutines;

public abstract class MainDelays {
    public static final int mainDelay;

    static {
        mainDelay = 0;
        int propsLoaded = c1.h_2.a;
        // An unreadable property counts as unset. Only "true", in any case, selects the dispatcher
        // branch.
        String property = null;
        try {
            property = System.getProperty("kotlinx.coroutines.main.delay");
        } catch (SecurityException unused) {
        }
        // the reads below only force class initialization
        if (property == null ? true : !Boolean.parseBoolean(property)) {
            int executorLoaded = DefaultExecutor.NONE;
        } else {
            int dispatchersLoaded = DispatcherDefaults.NONE;
            a1.p_2 mainDispatcher = c1.f_2.a;
            b1.a_2 nested = ((b1.a_2) mainDispatcher).e;
            if (!(mainDispatcher instanceof a1.i_2)) {
                int fallbackLoaded = DefaultExecutor.NONE;
            } else {
                a1.i_2 delay = (a1.i_2) mainDispatcher;
            }
        }
    }
}
