/*
 * Loads the cdcommonns native library once, at class initialization, and exposes two native string
 * lookups that take a Context.
 */
package com.tormelin.component.nsec;

import android.content.Context;

public class CDCommonNS {
    static {
        try {
            System.loadLibrary("cdcommonns");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static native String getUK(Context c, String tips);

    public static native String getAK(Context c, String tips);
}
