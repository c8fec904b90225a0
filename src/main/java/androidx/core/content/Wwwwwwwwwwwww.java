package androidx.core.content;

import androidx.core.util.Predicate;
import androidx.core.util.Wwwwwwwwwwwwwwwwwwwwwwww_2;

public final class Wwwwwwwwwwwww implements Predicate {
    @Override
    public Predicate and(Predicate other) {
        return Wwwwwwwwwwwwwwwwwwwwwwww_2.Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww(this, other);
    }

    @Override
    public Predicate negate() {
        return Wwwwwwwwwwwwwwwwwwwwwwww_2.Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww(this);
    }

    @Override
    public Predicate or(Predicate other) {
        return Wwwwwwwwwwwwwwwwwwwwwwww_2.Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww(this, other);
    }

    /**
     * The value is passed on uncast, so any Object type reaches the builder helper.
     */
    @Override // androidx.core.util.Predicate
    public final boolean test(Object value) {
        return IntentSanitizer.Builder.Wwwwwwwwwwwwwwwwwwww(value);
    }
}
