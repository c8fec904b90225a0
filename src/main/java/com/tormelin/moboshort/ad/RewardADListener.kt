package com.tormelin.moboshort.ad

/**
 * extData is passed back unchanged to every callback except onAdUnavailable, so callers can tie
 * events to their request. Every callback is optional: each listener of the app takes the ones it
 * needs.
 */
interface RewardADListener<T> {
    fun onRewardClosed(adSource: String?, adapterClassName: String?, isReward: Boolean, extData: T) {}

    fun onAdShowFailed(
        adSource: String?,
        adapterClassName: String?,
        errorCode: String,
        extData: T
    ) {}

    fun onAdShown(adSource: String?, adapterClassName: String?, extData: T) {}

    fun onAdClicked(adSource: String?, adapterClassName: String?, extData: T) {}

    fun onAdRevenuePaid(
        adSource: String?,
        adapterClassName: String?,
        adRevenue: Double,
        adCurrencyCode: String,
        adRevenueCategory: String,
        extData: T
    ) {}

    fun onAdUnavailable() {}
}
