/*
 * Holds one static method that does nothing when called.
 */
package app.noop;

public final class NoopHolderC {
    public static void noOp() {}
}
