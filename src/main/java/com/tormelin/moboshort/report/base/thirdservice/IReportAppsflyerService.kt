/*
 * Declares the AppsFlyer reporting contract. On top of the shared IReportThirdService calls, it
 * adds content-view and add-to-cart events and setters that take nullable deep-link listeners.
 */
package com.tormelin.moboshort.report.base.thirdservice

interface IReportAppsflyerService : IReportThirdService {
    /**
     * 内容浏览上报
     */
    fun reportContentView(seriesId: String)

    /**
     * 加入购物车上报
     */
    fun reportAddToCart(seriesId: String, price: String)

    /**
     * 设置Deep Link回调
     */
    fun setOnDeepLinkListener(listener: OnAppsflyerDeepLinkListener?)

    /**
     * 设置unified DeepLink回调
     */
    fun setOnUnifiedDeepLinkListener(listener: OnAppsflyerUnifiedDeepLinkListener?)
}
