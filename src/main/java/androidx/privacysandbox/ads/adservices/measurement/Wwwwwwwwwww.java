package androidx.privacysandbox.ads.adservices.measurement;

public final class Wwwwwwwwwww {
    /**
     * Empty body, so a call returns at once and changes nothing.
     */
    public static void Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww() {
    }
}
