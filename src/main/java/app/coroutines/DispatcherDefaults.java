package app.coroutines;

public abstract class DispatcherDefaults {
    /**
     * Reading NONE forces this class's static initializer to run; its value is always 0.
     */
    public static final int NONE;

    static {
        NONE = 0;
        // the reads below only force class initialization
        kotlinx.coroutines.scheduling.d_2 scheduler = kotlinx.coroutines.scheduling.d_2.c;
        int systemValue = a1.r_2.b;
        kotlinx.coroutines.scheduling.c_2 scheduling = kotlinx.coroutines.scheduling.c_2.b_2;
    }
}
