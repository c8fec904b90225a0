package androidx.core.view;

import android.view.Menu;

import androidx.annotation.NonNull;

/**
 * Both methods ignore their arguments, so the menu is never changed here.
 */
public final class Wwwwwwwwwwwww {
    public static void Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww(MenuProvider menuProvider, @NonNull Menu menu) {
    }

    public static void Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww(MenuProvider menuProvider, @NonNull Menu menu) {
    }
}
