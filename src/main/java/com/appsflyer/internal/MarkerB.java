/*
 * Declares an empty final class that holds nothing but a public constructor.
 */
package com.appsflyer.internal;

public final class MarkerB {
    public MarkerB() {
    }
}
