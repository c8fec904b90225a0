/*
 * Empty defaults for two back-stack change callbacks; neither reads its listener, fragment or
 * flag, so a call changes nothing.
 */
package androidx.fragment.app;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

public final class OnBackStackChangedListenerDefaults {
    @MainThread
    public static void onBackStackChangeStarted(FragmentManager.OnBackStackChangedListener listener, @NonNull Fragment fragment, boolean isSharedElementFragment) {
    }

    /**
     * Returns at once, whichever fragment or shared-element flag is passed.
     */
    @MainThread
    public static void onBackStackChangeCommitted(FragmentManager.OnBackStackChangedListener listener, @NonNull Fragment fragment, boolean isSharedElementFragment) {
    }
}
