package androidx.privacysandbox.ads.adservices.measurement;

/**
 * Stateless factory with no inputs, so each call returns a new empty builder.
 */
public final class Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww_2 {

  /** Creates a platform [DeletionRequest] Builder. */
  public static android.adservices.measurement.DeletionRequest.Builder Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww() {
    return new android.adservices.measurement.DeletionRequest.Builder();
  }
}
