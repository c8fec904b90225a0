/*
 * Declares an empty final class with no members, state or behavior.
 */
package com.applovin.impl;

public final class Marker {
}
