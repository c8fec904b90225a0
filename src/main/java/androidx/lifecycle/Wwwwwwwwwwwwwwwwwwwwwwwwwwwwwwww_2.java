package androidx.lifecycle;

import org.jetbrains.annotations.NotNull;

/**
 * Every method here has an empty body and reads neither argument, so a call never reaches the
 * observer and has no effect whichever owner is passed.
 */
public final class Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww_2 {
    public static void Wwwwwwwwwwwwwwwwwwwwwwwwwwwww(DefaultLifecycleObserver lifecycleObserver,
            @NotNull LifecycleOwner owner) {
    }

    public static void Wwwwwwwwwwwwwwwwwwwwwwwwwwwwww(DefaultLifecycleObserver lifecycleObserver, @NotNull LifecycleOwner owner) {
    }

    public static void Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwww(DefaultLifecycleObserver lifecycleObserver,
            @NotNull LifecycleOwner owner) {
    }

    public static void Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww(DefaultLifecycleObserver lifecycleObserver,
            @NotNull LifecycleOwner owner) {
    }

    public static void Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww(DefaultLifecycleObserver lifecycleObserver,
            @NotNull LifecycleOwner owner) {
    }

    public static void Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww(DefaultLifecycleObserver lifecycleObserver,
            @NotNull LifecycleOwner owner) {
    }
}
