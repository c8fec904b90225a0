/*
 * Declares an empty final class in the kotlin.io.path package.
 */
package kotlin.io.path;

public final class Marker {}
