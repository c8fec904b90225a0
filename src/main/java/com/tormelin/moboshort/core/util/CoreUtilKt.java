package com.tormelin.moboshort.core.util;

public final class CoreUtilKt {
    /**
     * The body is empty, so calling this has no effect.
     */
    public static void noOp() {
    }
}
