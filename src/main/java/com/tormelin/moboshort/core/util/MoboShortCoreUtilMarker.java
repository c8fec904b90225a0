/*
 * Declares an empty final class with no fields and only a public constructor.
 */
package com.tormelin.moboshort.core.util;

public final class MoboShortCoreUtilMarker {
    public MoboShortCoreUtilMarker() {
    }
}
