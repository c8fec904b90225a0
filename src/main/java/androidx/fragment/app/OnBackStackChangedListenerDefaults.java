package androidx.fragment.app;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

public final class Wwwwwwwwwwwwwww {
    @MainThread
    public static void Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww(FragmentManager.OnBackStackChangedListener listener, @NonNull Fragment fragment, boolean isSharedElementFragment) {
    }

    @MainThread
    public static void Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww(FragmentManager.OnBackStackChangedListener listener, @NonNull Fragment fragment, boolean isSharedElementFragment) {
    }
}
