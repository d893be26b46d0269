package app.coroutines;

/**
 * Stateless singleton; reuse INSTANCE instead of creating new instances.
 */
public final class HandlerKey implements Q0.g_2 {
    public static final HandlerKey INSTANCE = new HandlerKey();
}
