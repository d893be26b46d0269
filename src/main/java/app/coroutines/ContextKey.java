package app.coroutines;

import kotlin.jvm.functions.Function1;

public final class ContextKey implements Q0.g_2 {
    public final U0.c_2 elementCast;
    public final Q0.g_2 topKey;

    public ContextKey(Q0.g_2 baseKey, Function1 function1) {
        U0.b.d(baseKey, "baseKey");
        this.elementCast = (U0.c_2) function1;
        // Nested keys collapse to their outermost base key, so matching compares against one root.
        this.topKey = baseKey instanceof ContextKey ? ((ContextKey) baseKey).topKey : baseKey;
    }
}
