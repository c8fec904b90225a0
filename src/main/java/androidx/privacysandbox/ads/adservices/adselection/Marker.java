/*
 * Declares an empty final class with no fields, methods or declared constructors.
 */
package androidx.privacysandbox.ads.adservices.adselection;

public final class Marker {
}
