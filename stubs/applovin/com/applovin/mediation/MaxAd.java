/*
 * Part of the AppLovin MAX stand-in (com.applovin). MAX is an ad service that cannot be had here;
 * this plain stand-in lets the project's code run (see MaxRewardedAd for what it does).
 * One loaded ad: its ad unit, the network that filled it and its revenue (from AppLovinStandIn).
 */
package com.applovin.mediation;

public final class MaxAd {
    private final String adUnitId;
    private final String networkName;
    private final String dspName;
    private final double revenue;
    private final String revenuePrecision;

    public MaxAd(String adUnitId, String networkName, String dspName, double revenue, String revenuePrecision) {
        this.adUnitId = adUnitId;
        this.networkName = networkName;
        this.dspName = dspName;
        this.revenue = revenue;
        this.revenuePrecision = revenuePrecision;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getNetworkName() {
        return networkName;
    }

    /** May be null. */
    public String getDspName() {
        return dspName;
    }

    public double getRevenue() {
        return revenue;
    }

    public String getRevenuePrecision() {
        return revenuePrecision;
    }
}
