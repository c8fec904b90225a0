/*
 * Declares an empty final class with no fields, methods or declared constructors.
 */
package androidx.webkit.internal;

public final class MarkerB {
}
