package androidx.privacysandbox.ads.adservices.measurement;

import j$.time.Instant;
import j$.time.TimeConversions;

/**
 * Sets the end of the range; the same builder comes back for chaining.
 */
public final class DeletionRequestEndTimeSetter {

  /** Sets the end time on a platform DeletionRequest Builder. */
  public static android.adservices.measurement.DeletionRequest.Builder setEnd(android.adservices.measurement.DeletionRequest.Builder builder, Instant endTime) {
    // The platform setter takes java.time.Instant, so the j$.time value is converted here.
    return builder.setEnd(TimeConversions.convert(endTime));
  }
}
