/*
 * Returns a new platform TrustedBiddingData.Builder on each call, with nothing set, for callers to
 * fill in.
 */
package androidx.privacysandbox.ads.adservices.customaudience;

public final class TrustedBiddingDataBuilderFactory {
    public static android.adservices.customaudience.TrustedBiddingData.Builder create() {
        return new android.adservices.customaudience.TrustedBiddingData.Builder();
    }
}
