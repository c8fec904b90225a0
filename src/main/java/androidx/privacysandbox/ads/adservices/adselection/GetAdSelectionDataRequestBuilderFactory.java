package androidx.privacysandbox.ads.adservices.adselection;

/**
 * Stateless factory with no inputs, so each call returns a new empty builder.
 */
public final class Wwwwwwwwwwwwwwwwwwwwwwwwwwww {

  /** Creates a platform [GetAdSelectionDataRequest] Builder. */
  public static android.adservices.adselection.GetAdSelectionDataRequest.Builder Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww() {
    return new android.adservices.adselection.GetAdSelectionDataRequest.Builder();
  }

}
