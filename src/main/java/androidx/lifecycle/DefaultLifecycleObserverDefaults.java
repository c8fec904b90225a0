/*
 * Empty static bodies for the six lifecycle callbacks of a DefaultLifecycleObserver, each taking
 * the observer as an explicit first argument; none reads the observer or the owner, so calling
 * them in any order, or repeatedly, has no effect.
 */
package androidx.lifecycle;

import org.jetbrains.annotations.NotNull;

public final class DefaultLifecycleObserverDefaults {
    public static void onCreate(DefaultLifecycleObserver lifecycleObserver,
            @NotNull LifecycleOwner owner) {
    }

    public static void onStart(DefaultLifecycleObserver lifecycleObserver, @NotNull LifecycleOwner owner) {
    }

    public static void onResume(DefaultLifecycleObserver lifecycleObserver,
            @NotNull LifecycleOwner owner) {
    }

    public static void onPause(DefaultLifecycleObserver lifecycleObserver,
            @NotNull LifecycleOwner owner) {
    }

    public static void onStop(DefaultLifecycleObserver lifecycleObserver,
            @NotNull LifecycleOwner owner) {
    }

    public static void onDestroy(DefaultLifecycleObserver lifecycleObserver,
            @NotNull LifecycleOwner owner) {
    }
}
