package androidx.privacysandbox.ads.adservices.adselection;

/**
 * Stateless holder whose only member is an empty static method, so calling it has no effect.
 */
public final class Wwwwwwwwwwwwwwwwwwwwww_2 {

    /** No-op. */
    public static void Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww() {
    }
}
