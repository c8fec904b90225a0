/*
 * Sets the activation time on a platform FetchAndJoinCustomAudienceRequest builder, converting the
 * j$.time Instant into the platform's Instant type first, and returns whatever the builder's own
 * setter returns.
 */
package androidx.privacysandbox.ads.adservices.customaudience;

import j$.time.Instant;
import j$.time.TimeConversions;

public final class FetchAndJoinActivationTimeSetter {

  /** Sets the activation time on a platform [FetchAndJoinCustomAudienceRequest] Builder. */
  public static android.adservices.customaudience.FetchAndJoinCustomAudienceRequest.Builder setActivationTime(
      android.adservices.customaudience.FetchAndJoinCustomAudienceRequest.Builder builder, Instant activationTime) {
    return builder.setActivationTime(TimeConversions.convert(activationTime));
  }
}
