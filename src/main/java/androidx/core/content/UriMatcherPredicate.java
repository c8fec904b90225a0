/*
 * Wraps a UriMatcher as a Predicate over Uri values and leaves the matching itself to
 * UriMatcherCompat, while the interface defaults handle composition.
 */
package androidx.core.content;

import android.content.UriMatcher;
import android.net.Uri;

import androidx.core.util.Predicate;

public final class UriMatcherPredicate implements Predicate {
    public final UriMatcher matcher;

    public UriMatcherPredicate(UriMatcher matcher) {
        this.matcher = matcher;
    }

    @Override
    public Predicate and(Predicate other) {
        return Predicate.super.and(other);
    }

    @Override
    public Predicate negate() {
        return Predicate.super.negate();
    }

    @Override
    public Predicate or(Predicate other) {
        return Predicate.super.or(other);
    }

    @Override // androidx.core.util.Predicate
    public final boolean test(Object uri) {
        // The argument is cast to Uri, so any other non-null type throws ClassCastException, and
        // asPredicate is called again on every test.
        return UriMatcherCompat.asPredicate(this.matcher).test((Uri) uri);
    }
}
