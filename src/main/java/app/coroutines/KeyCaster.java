package app.coroutines;

import kotlin.jvm.functions.Function1;

public final class KeyCaster extends U0.c_2 implements Function1 {
    public static final KeyCaster INSTANCE = new KeyCaster(1);

    public KeyCaster(int arity) {
        super(arity);
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        Q0.f_2 element = (Q0.f_2) obj;
        // Returns the element itself only when it is an AbstractExceptionHandler; any other
        // element gives null, so key matching rejects it.
        if (element instanceof AbstractExceptionHandler) {
            return (AbstractExceptionHandler) element;
        }
        return null;
    }
}
