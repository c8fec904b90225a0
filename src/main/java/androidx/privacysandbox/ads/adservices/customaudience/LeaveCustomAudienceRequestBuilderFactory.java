/*
 * Creates a new platform LeaveCustomAudienceRequest.Builder on each call, leaving every field for
 * the caller to set before building.
 */
package androidx.privacysandbox.ads.adservices.customaudience;

public final class LeaveCustomAudienceRequestBuilderFactory {
    public static android.adservices.customaudience.LeaveCustomAudienceRequest.Builder create() {
        return new android.adservices.customaudience.LeaveCustomAudienceRequest.Builder();
    }
}
