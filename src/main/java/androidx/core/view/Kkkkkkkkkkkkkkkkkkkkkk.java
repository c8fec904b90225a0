package androidx.core.view;

import android.graphics.Insets;
import android.view.WindowInsetsAnimation;

public final class Kkkkkkkkkkkkkkkkkkkkkk {
    /**
     * WindowInsetsAnimation.Bounds exists only from API 30, so callers need a version check first.
     */
    public static WindowInsetsAnimation.Bounds Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww(Insets lowerBound, Insets upperBound) {
        return new WindowInsetsAnimation.Bounds(lowerBound, upperBound);
    }
}
