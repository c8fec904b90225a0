/*
 * Contains one static method that does nothing, since its body is empty.
 */
package androidx.privacysandbox.ads.adservices.measurement;

public final class NoopHolderE {
  /** No-op. */
  public static void noOp() {}
}
