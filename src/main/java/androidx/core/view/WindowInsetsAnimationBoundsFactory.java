/*
 * Builds a platform WindowInsetsAnimation.Bounds, passing the lower and then the upper insets
 * straight to its constructor.
 */
package androidx.core.view;

import android.graphics.Insets;
import android.view.WindowInsetsAnimation;

public final class WindowInsetsAnimationBoundsFactory {
    public static WindowInsetsAnimation.Bounds create(Insets lowerBound, Insets upperBound) {
        return new WindowInsetsAnimation.Bounds(lowerBound, upperBound);
    }
}
