/*
 * Returns a new, unconfigured platform FrequencyCapFilters builder from one static method, leaving
 * every filter for callers to add.
 */
package androidx.privacysandbox.ads.adservices.common;

public final class FrequencyCapFiltersBuilderFactory {
  /** Creates a platform [FrequencyCapFilters] Builder. */
  public static android.adservices.common.FrequencyCapFilters.Builder create() {
    return new android.adservices.common.FrequencyCapFilters.Builder();
  }
}
