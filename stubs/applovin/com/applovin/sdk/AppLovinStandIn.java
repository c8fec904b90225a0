/*
 * Part of the AppLovin MAX stand-in (com.applovin). MAX is an ad service that cannot be had here;
 * this plain stand-in lets the project's code run (see MaxRewardedAd for what it does).
 * Not in the real SDK: the values the stand-in's placeholder ads carry and how they behave, for
 * tests to set. An ad takes the values in force when it finishes loading.
 */
package com.applovin.sdk;

public final class AppLovinStandIn {
    /** Revenue of one ad, in the currency the app reports (USD). */
    public static volatile double revenue = 0.0;
    public static volatile String revenuePrecision = "undefined";
    public static volatile String networkName = "AppLovin stand-in";
    public static volatile String dspName = null;
    /** False: every load fails with no fill. */
    public static volatile boolean fill = true;
    public static volatile long loadMillis = 500;
    /** How long a shown ad plays before it rewards and closes by itself. */
    public static volatile long watchMillis = 15_000;
    /** Tag of the placeholder's close button; a click closes the ad early, without reward. */
    public static final String CLOSE_BUTTON_TAG = "applovin-standin-close";

    private AppLovinStandIn() {
    }
}
