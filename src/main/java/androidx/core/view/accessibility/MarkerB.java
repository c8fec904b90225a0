/*
 * Declares an empty final class with no fields, methods or declared constructors.
 */
package androidx.core.view.accessibility;

public final class MarkerB {
}
