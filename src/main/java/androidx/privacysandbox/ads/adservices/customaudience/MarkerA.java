/*
 * Declares an empty final class with no fields, methods or declared constructors.
 */
package androidx.privacysandbox.ads.adservices.customaudience;

public final class MarkerA {
}
