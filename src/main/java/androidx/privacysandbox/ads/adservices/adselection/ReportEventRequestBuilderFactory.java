/*
 * Builds a platform ReportEventRequest builder from an ad selection id, event key, event data and
 * destination, passing all four to its constructor unchanged and in order.
 */
package androidx.privacysandbox.ads.adservices.adselection;

public final class ReportEventRequestBuilderFactory {

  /** Creates a platform [ReportEventRequest] Builder. */
  public static android.adservices.adselection.ReportEventRequest.Builder create(
      long adSelectionId,
      String eventKey,
      String eventData,
      int destination) {
    return new android.adservices.adselection.ReportEventRequest.Builder(adSelectionId, eventKey, eventData, destination);
  }
}
