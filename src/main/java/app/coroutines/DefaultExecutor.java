package app.coroutines;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

public final class DefaultExecutor extends EventLoopBase implements Runnable {
    public static final int NONE;
    private static volatile Thread _thread;
    private static volatile int debugStatus;
    public static final long keepAliveNanos;

    static {
        NONE = 0;
        new DefaultExecutor();
        TimeUnit timeUnit = TimeUnit.MILLISECONDS;
        Long keepAlive;
        try {
            // Defaults to 1000 ms when the property is unset or unreadable; 1000 ms becomes
            // 1,000,000,000 ns.
            keepAlive = Long.getLong("kotlinx.coroutines.DefaultExecutor.keepAlive", 1000L);
        } catch (SecurityException unused) {
            keepAlive = 1000L;
        }
        keepAliveNanos = timeUnit.toNanos(keepAlive.longValue());
    }

    /**
     * Acts only once status is 2 or 3; it then sets 3, drops all queued work and wakes threads
     * waiting on this monitor.
     */
    public final synchronized void shutdown() {
        int status = debugStatus;
        if (!(status == 2 || status == 3)) {
            return;
        }
        debugStatus = 3;
        resetAll();
        notifyAll();
    }

    /**
     * The unlocked volatile read skips locking once a thread exists; the second read under the
     * lock stops two threads being started.
     */
    public final Thread ensureThread() {
        Thread thread = _thread;
        if (thread == null) {
            synchronized (this) {
                thread = _thread;
                if (thread == null) {
                    thread = new Thread(this, "kotlinx.coroutines.DefaultExecutor");
                    _thread = thread;
                    // Daemon, so an idle executor does not keep the JVM alive.
                    thread.setDaemon(true);
                    thread.start();
                }
            }
        }
        return thread;
    }

    @Override // java.lang.Runnable
    public final void run() {
        a1.q_2.a.set(this);
        try {
            long deadline;
            synchronized (this) {
                int status = debugStatus;
                // A shutdown requested before this thread got here ends it at once.
                if (status == 2 || status == 3) {
                    return;
                }
                debugStatus = 1;
                notifyAll();
                deadline = Long.MAX_VALUE;
            }
            while (true) {
                // Clears any pending interrupt so parkNanos below actually parks.
                Thread.interrupted();
                long parkNanos = processNextEvent();
                if (parkNanos == Long.MAX_VALUE) {
                    long now = System.nanoTime();
                    // The idle deadline starts at the first empty poll and resets whenever work
                    // shows up; with the 1 s default, the thread exits after 1 s without work.
                    if (deadline == Long.MAX_VALUE) {
                        deadline = keepAliveNanos + now;
                    }
                    long remaining = deadline - now;
                    if (remaining <= 0) {
                        return;
                    }
                    // Parking never runs past the keep-alive deadline.
                    if (parkNanos > remaining) {
                        parkNanos = remaining;
                    }
                } else {
                    deadline = Long.MAX_VALUE;
                }
                if (parkNanos > 0) {
                    int status = debugStatus;
                    if (status == 2 || status == 3) {
                        return;
                    }
                    LockSupport.parkNanos(this, parkNanos);
                }
            }
        } finally {
            // The thread is cleared before the emptiness check, so ensureThread can start a
            // replacement for work that arrived during exit.
            _thread = null;
            shutdown();
            if (!isEmpty()) {
                ensureThread();
            }
        }
    }
}
