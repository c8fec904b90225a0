/*
 * Holds a single static method whose body is empty, so calling it does nothing.
 */
package androidx.privacysandbox.ads.adservices.adselection;

public final class NoopHolder {

    /** No-op. */
    public static void noOp() {
    }
}
