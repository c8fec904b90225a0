/*
 * Holds one static method that does nothing and returns at once.
 */
package androidx.core.view;

public final class NoopHolder {
    public static void noOp() {
    }
}
