/*
 * A final class with no members, so it carries no state or behaviour.
 */
package app.marker;

public final class MarkerA {
}
