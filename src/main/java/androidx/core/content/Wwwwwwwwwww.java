package androidx.core.content;

import android.content.UriMatcher;
import android.net.Uri;

import androidx.core.util.Predicate;
import androidx.core.util.Wwwwwwwwwwwwwwwwwwwwwwww_2;

/**
 * Predicate over Uri values that defers every test to the held UriMatcher, which is fixed at
 * construction.
 */
public final class Wwwwwwwwwww implements Predicate {
    public final UriMatcher Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww;

    public Wwwwwwwwwww(UriMatcher matcher) {
        this.Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww = matcher;
    }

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

    @Override // androidx.core.util.Predicate
    public final boolean test(Object uri) {
        return UriMatcherCompat.Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww(this.Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww, (Uri) uri);
    }
}
