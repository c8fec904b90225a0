/*
 * Hands callers a new, unconfigured platform GetAdSelectionDataRequest builder through one static
 * factory method, ready for them to fill in.
 */
package androidx.privacysandbox.ads.adservices.adselection;

public final class GetAdSelectionDataRequestBuilderFactory {

  /** Creates a platform [GetAdSelectionDataRequest] Builder. */
  public static android.adservices.adselection.GetAdSelectionDataRequest.Builder create() {
    return new android.adservices.adselection.GetAdSelectionDataRequest.Builder();
  }

}
