package androidx.privacysandbox.ads.adservices.measurement;

public final class Wwwwwwwwww {
    /**
     * Every call gives a new builder, and no builder state is kept here.
     */
    public static android.adservices.measurement.DeletionRequest.Builder Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww() {
        return new android.adservices.measurement.DeletionRequest.Builder();
    }
}
