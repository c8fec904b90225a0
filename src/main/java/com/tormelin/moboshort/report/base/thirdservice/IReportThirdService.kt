/*
 * The shared contract for third-party reporters: init, recharge and Google Play purchase
 * reporting, and custom events. The flag bit masks let a caller choose which reporters act on one
 * call. ReportFacebookService and ReportFirebaseService each act only when their own bit is set.
 */
package com.tormelin.moboshort.report.base.thirdservice

import android.content.Context

interface IReportThirdService {

    companion object {
        /**
         * Each flag is a distinct bit, so flags combine with or. The defaults below OR all four
         * into 0x1E, so every flag check passes unless a caller passes a narrower mask, such as
         * 0x04 alone.
         */
        const val FLAG_FACEBOOK_REPORT_ENABLE: Int = 0x02
        const val FLAG_FIREBASE_REPORT_ENABLE: Int = 0x04
        const val FLAG_KOCHAVA_REPORT_ENABLE: Int = 0x08
        const val FLAG_APPSFLYER_REPORT_ENABLE: Int = 0x10
    }

    fun init(context: Context)

    /**
     * 充值上报
     */
    fun rechargeSuccess(
        price: String,
        seriesId: String,
        flag: Int = FLAG_FACEBOOK_REPORT_ENABLE or FLAG_FIREBASE_REPORT_ENABLE or FLAG_KOCHAVA_REPORT_ENABLE or FLAG_APPSFLYER_REPORT_ENABLE
    )

    /**
     * 上报自定义事件
     */
    fun reportEvent(
        eventKey: String,
        paramsMap: Map<String, String>,
        flag: Int = FLAG_FACEBOOK_REPORT_ENABLE or FLAG_FIREBASE_REPORT_ENABLE or FLAG_KOCHAVA_REPORT_ENABLE or FLAG_APPSFLYER_REPORT_ENABLE
    )

    /**
     * google play内购上报
     */
    fun googlePlayPurchase(
        isSubscribe: Boolean,
        price: String,
        sku: String,
        receiptOriginalJson: String,
        receiptSignature: String,
        purchaseToken: String,
        purchaseTime: Long
    )
}
