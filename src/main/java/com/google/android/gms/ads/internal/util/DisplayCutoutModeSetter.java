/*
 * Writes the given cutout mode into the layout params object in place; it does not apply those
 * params to any window.
 */
package com.google.android.gms.ads.internal.util;

import android.view.WindowManager;

public final class DisplayCutoutModeSetter {
    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams layoutParams, int mode) {
        layoutParams.layoutInDisplayCutoutMode = mode;
    }
}
