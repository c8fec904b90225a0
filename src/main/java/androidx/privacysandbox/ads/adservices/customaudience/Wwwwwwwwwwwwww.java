package androidx.privacysandbox.ads.adservices.customaudience;

public final class Wwwwwwwwwwwwww {
    /**
     * Each call yields a fresh, unconfigured builder for the caller to fill in.
     */
    public static android.adservices.customaudience.TrustedBiddingData.Builder Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww() {
        return new android.adservices.customaudience.TrustedBiddingData.Builder();
    }
}
