package androidx.privacysandbox.ads.adservices.measurement;

import j$.time.Instant;
import j$.time.TimeConversions;

/**
 * Sets the start of the range; the same builder comes back for chaining.
 */
public final class DeletionRequestStartTimeSetter {

  /** Sets the start time on a platform DeletionRequest Builder. */
  public static android.adservices.measurement.DeletionRequest.Builder setStart(
      android.adservices.measurement.DeletionRequest.Builder builder, Instant startTime) {
    // The platform setter takes java.time.Instant, so the j$.time value is converted here.
    return builder.setStart(TimeConversions.convert(startTime));
  }
}
