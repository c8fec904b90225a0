/*
 * Creates a platform KeyedFrequencyCap builder from an ad counter key, a maximum count and an
 * interval, converting the j$.time Duration into the platform's Duration type first.
 */
package androidx.privacysandbox.ads.adservices.common;

import j$.time.Duration;
import j$.time.TimeConversions;

public final class KeyedFrequencyCapBuilderFactory {
  /** Creates a platform [KeyedFrequencyCap] Builder. */
  public static android.adservices.common.KeyedFrequencyCap.Builder create(
      int adCounterKey,
      int maxCount,
      Duration interval) {
    return new android.adservices.common.KeyedFrequencyCap.Builder(adCounterKey, maxCount, TimeConversions.convert(interval));
  }

}
