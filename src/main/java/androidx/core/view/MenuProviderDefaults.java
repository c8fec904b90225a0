/*
 * Empty static bodies for two MenuProvider callbacks; each takes the provider explicitly and
 * leaves the menu untouched.
 */
package androidx.core.view;

import android.view.Menu;

import androidx.annotation.NonNull;

public final class MenuProviderDefaults {
    public static void onPrepareMenu(MenuProvider menuProvider, @NonNull Menu menu) {
    }

    public static void onMenuClosed(MenuProvider menuProvider, @NonNull Menu menu) {
    }
}
