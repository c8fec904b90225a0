package androidx.privacysandbox.ads.adservices.common;

/**
 * Stateless factory with no inputs, so each call returns a new empty builder.
 */
public final class Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww_2 {
  /** Creates a platform [FrequencyCapFilters] Builder. */
  public static android.adservices.common.FrequencyCapFilters.Builder Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww() {
    return new android.adservices.common.FrequencyCapFilters.Builder();
  }
}
