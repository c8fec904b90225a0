/*
 * Returns a new platform measurement DeletionRequest.Builder on each call, with none of its fields
 * set.
 */
package androidx.privacysandbox.ads.adservices.measurement;

public final class DeletionRequestBuilderFactory {
    public static android.adservices.measurement.DeletionRequest.Builder create() {
        return new android.adservices.measurement.DeletionRequest.Builder();
    }
}
