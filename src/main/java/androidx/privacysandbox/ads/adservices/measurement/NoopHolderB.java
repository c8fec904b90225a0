/*
 * Holds a single static method, noOp, with an empty body that has no effect.
 */
package androidx.privacysandbox.ads.adservices.measurement;

public final class NoopHolderB {
    public static void noOp() {
    }
}
