/*
 * Part of the AppLovin MAX stand-in (com.applovin). MAX is an ad service that cannot be had here;
 * this plain stand-in lets the project's code run (see MaxRewardedAd for what it does).
 * Handed to the initialization listener; the stand-in has nothing to report in it.
 */
package com.applovin.sdk;

public final class AppLovinSdkConfiguration {
    AppLovinSdkConfiguration() {
    }
}
