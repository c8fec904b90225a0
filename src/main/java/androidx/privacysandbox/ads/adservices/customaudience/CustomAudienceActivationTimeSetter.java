/*
 * Sets a custom audience's activation time on a platform CustomAudience builder, converting the
 * j$.time Instant into the platform's Instant type and returning what the builder's setter
 * returns.
 */
package androidx.privacysandbox.ads.adservices.customaudience;

import j$.time.Instant;
import j$.time.TimeConversions;

public final class CustomAudienceActivationTimeSetter {

  /** Sets the activation time on a platform [CustomAudience] Builder. */
  public static android.adservices.customaudience.CustomAudience.Builder setActivationTime(
      android.adservices.customaudience.CustomAudience.Builder builder, Instant activationTime) {
    return builder.setActivationTime(TimeConversions.convert(activationTime));
  }
}
