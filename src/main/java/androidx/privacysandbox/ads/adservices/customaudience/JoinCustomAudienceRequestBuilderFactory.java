/*
 * Gives callers a new, unconfigured platform JoinCustomAudienceRequest builder through a single
 * static factory method, ready to be filled in.
 */
package androidx.privacysandbox.ads.adservices.customaudience;

public final class JoinCustomAudienceRequestBuilderFactory {

  /** Creates a platform [JoinCustomAudienceRequest] Builder. */
  public static android.adservices.customaudience.JoinCustomAudienceRequest.Builder create() {
    return new android.adservices.customaudience.JoinCustomAudienceRequest.Builder();
  }
}
