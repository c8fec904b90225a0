/*
 * Part of the AppLovin MAX stand-in (com.applovin). MAX is an ad service that cannot be had here;
 * this plain stand-in lets the project's code run (see MaxRewardedAd for what it does).
 * The reward handed to onUserRewarded; the project reads nothing from it.
 */
package com.applovin.mediation;

public final class MaxReward {
    public MaxReward() {
    }
}
