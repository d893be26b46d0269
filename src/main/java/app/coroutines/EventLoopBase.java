package app.coroutines;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public abstract class EventLoopBase extends a1.m_2 implements a1.i_2 {
    /**
     * The field name string must match the _queue field exactly; renaming either fails only at
     * runtime.
     */
    public static final AtomicReferenceFieldUpdater _queue$FU = AtomicReferenceFieldUpdater.newUpdater(EventLoopBase.class, Object.class, "_queue");
    private volatile int _isCompleted = 0;
    private volatile Object _queue = null;
    private volatile Object _delayed = null;

    static {
        AtomicReferenceFieldUpdater.newUpdater(EventLoopBase.class, Object.class, "_delayed");
    }

    /**
     * Null, the closed marker, or a core whose d() is true count as empty; a single stored
     * Runnable counts as not empty.
     */
    public final boolean isEmpty() {
        // Any non-null _delayed throws ClassCastException here.
        if (this._delayed != null) {
            throw new ClassCastException();
        }
        boolean empty = false;
        Object obj = this._queue;
        if (obj != null) {
            if (obj instanceof c1.d_2) {
                empty = ((c1.d_2) obj).d();
            } else if (obj == EventLoopConstants.closedEmpty) {
                empty = true;
            }
        } else {
            empty = true;
        }
        return empty;
    }

    // runs at most one queued task and returns how long the caller may park
    public final long processNextEvent() {
        if (this._delayed != null) {
            throw new ClassCastException();
        }
        A.b closed;
        Runnable task;
        poll:
        while (true) {
            // _queue holds null, a single Runnable, a c1.d_2 core, or the closed marker.
            Object queue = this._queue;
            closed = EventLoopConstants.closedEmpty;
            task = null;
            if (queue == null) {
                break;
            }
            if (queue instanceof c1.d_2) {
                c1.d_2 queueCore = (c1.d_2) queue;
                Object next = queueCore.f();
                // On c1.d_2.g, the core from e() is swapped in and the poll retried; the CAS loop
                // also stops once another thread has changed _queue.
                if (next == c1.d_2.g) {
                    AtomicReferenceFieldUpdater updater = _queue$FU;
                    c1.d_2 nextCore = queueCore.e();
                    while (!updater.compareAndSet(this, queue, nextCore) && updater.get(this) == queue) {
                    }
                    continue;
                }
                task = (Runnable) next;
            } else if (queue != closed) {
                // A lone Runnable is claimed by swapping _queue to null, so only one caller runs
                // it; if _queue changed meanwhile, poll again.
                AtomicReferenceFieldUpdater updater = _queue$FU;
                do {
                    if (updater.compareAndSet(this, queue, null)) {
                        task = (Runnable) queue;
                        break poll;
                    }
                } while (updater.get(this) == queue);
                continue;
            }
            break;
        }
        long noDelay = 0L;
        if (task != null) {
            // Returning 0 after a task makes the caller poll again without parking.
            task.run();
            return 0L;
        }
        Object queue = this._queue;
        if (queue != null) {
            if (!(queue instanceof c1.d_2)) {
                if (queue == closed) {
                    // Closed and empty returns Long.MAX_VALUE, which starts DefaultExecutor's
                    // keep-alive countdown.
                    return Long.MAX_VALUE;
                }
                // A single task arrived meanwhile, so poll again without waiting.
                return noDelay;
            }
            if (!((c1.d_2) queue).d()) {
                return noDelay;
            }
        }
        if (this._delayed != null) {
            throw new ClassCastException();
        }
        return Long.MAX_VALUE;
    }

    /**
     * Pending tasks are dropped without running; shutdown calls this while holding the executor's
     * lock.
     */
    public final void resetAll() {
        this._queue = null;
        this._delayed = null;
    }
}
