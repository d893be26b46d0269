package app.coroutines;

import kotlin.jvm.functions.Function1;

public abstract class AbstractExceptionHandler extends Q0.a_2 implements Q0.e_2 {
    public static final ContextKey Key = new ContextKey(Q0.d_2.a, KeyCaster.INSTANCE);

    public AbstractExceptionHandler() {
        super(Q0.d_2.a);
    }

    @Override // Q0.h_2
    public final Q0.f_2 get(Q0.g_2 key) {
        U0.b.d(key, "key");
        if (key instanceof ContextKey) {
            ContextKey contextKey = (ContextKey) key;
            Q0.g_2 ownKey = getKey();
            U0.b.d(ownKey, "key");
            // Matches the key itself or any ContextKey rooted at this element's own key; the key's
            // cast function still decides whether this element qualifies.
            if (ownKey == contextKey || contextKey.topKey == ownKey) {
                return (Q0.f_2) ((Function1) contextKey.elementCast).invoke(this);
            }
            return null;
        }
        // A plain key matches only by identity with Q0.d_2.a, the key passed to the constructor.
        if (Q0.d_2.a == key) {
            return this;
        }
        return null;
    }

    @Override // Q0.h_2
    public final Q0.h_2 minusKey(Q0.g_2 key) {
        U0.b.d(key, "key");
        if (key instanceof ContextKey) {
            ContextKey contextKey = (ContextKey) key;
            Q0.g_2 ownKey = getKey();
            U0.b.d(ownKey, "key");
            if (ownKey == contextKey || contextKey.topKey == ownKey) {
                // A matching key removes this element, returning Q0.i_2.a, only when the cast
                // accepts it; otherwise the element is kept.
                return ((Q0.f_2) ((Function1) contextKey.elementCast).invoke(this)) != null ? Q0.i_2.a : this;
            }
        } else if (Q0.d_2.a == key) {
            return Q0.i_2.a;
        }
        return this;
    }

    public String toString() {
        return getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(this));
    }
}
