/*
 * Holds a single static method, noOp, whose body is empty and does nothing.
 */
package androidx.privacysandbox.ads.adservices.measurement;

public final class NoopHolder {
    public static void noOp() {
    }
}
