/*
 * Returns a new, unconfigured platform DeletionRequest builder from one static method, for callers
 * to configure afterwards.
 */
package androidx.privacysandbox.ads.adservices.measurement;

public final class DeletionRequestBuilderFactoryB {

  /** Creates a platform [DeletionRequest] Builder. */
  public static android.adservices.measurement.DeletionRequest.Builder create() {
    return new android.adservices.measurement.DeletionRequest.Builder();
  }
}
