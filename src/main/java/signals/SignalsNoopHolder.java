/*
 * Holds one static method that does nothing when called.
 */
package signals;

public final class SignalsNoopHolder {
    public static void noOp() {}
}
