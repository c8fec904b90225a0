/*
 * Creates a new, empty platform JoinCustomAudienceRequest.Builder on each call, and callers
 * configure it themselves.
 */
package androidx.privacysandbox.ads.adservices.customaudience;

public final class JoinCustomAudienceRequestBuilderFactoryB {
    public static android.adservices.customaudience.JoinCustomAudienceRequest.Builder create() {
        return new android.adservices.customaudience.JoinCustomAudienceRequest.Builder();
    }
}
