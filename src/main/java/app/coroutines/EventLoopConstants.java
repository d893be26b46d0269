package app.coroutines;

public abstract class EventLoopConstants {
    /**
     * Marker stored in _queue for a closed, empty queue; compared by identity.
     */
    public static final A.b closedEmpty = new A.b(10, "CLOSED_EMPTY");
}
