package androidx.privacysandbox.ads.adservices.customaudience;

public final class Wwwwwwwwwwwwwww {
    /**
     * A new builder is made per call, and none is reused across callers.
     */
    public static android.adservices.customaudience.JoinCustomAudienceRequest.Builder Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww() {
        return new android.adservices.customaudience.JoinCustomAudienceRequest.Builder();
    }
}
