/*
 * A final class with no members, so it carries no state or behaviour.
 */
package app.misc;

public final class MiscMarker {
}
