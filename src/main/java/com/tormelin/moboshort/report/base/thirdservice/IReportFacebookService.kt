/*
 * The Facebook reporting contract, which adds a deferred deep-link fetch and a call that drops its
 * listener.
 */
package com.tormelin.moboshort.report.base.thirdservice

interface IReportFacebookService : IReportThirdService {
    fun startFetchDeepLink(listener: OnFacebookDeepLinkListener)

    fun releaseDeepLink()
}
