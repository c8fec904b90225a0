/*
 * Turns a static check on IntentSanitizer.Builder into a Predicate object, so that it can be
 * combined through and, or and negate using the shared PredicateDefaults helpers.
 */
package androidx.core.content;

import androidx.core.util.Predicate;
import androidx.core.util.PredicateDefaults;

public final class AllowExtraPredicate implements Predicate {
    @Override
    public Predicate and(Predicate other) {
        return PredicateDefaults.and(this, other);
    }

    @Override
    public Predicate negate() {
        return PredicateDefaults.negate(this);
    }

    @Override
    public Predicate or(Predicate other) {
        return PredicateDefaults.or(this, other);
    }

    @Override // androidx.core.util.Predicate
    public final boolean test(Object value) {
        // The value is passed on unchanged, and the answer is whatever that static method returns.
        return IntentSanitizer.Builder.Wwwwwwwwwwwwwwwwwwww(value);
    }
}
