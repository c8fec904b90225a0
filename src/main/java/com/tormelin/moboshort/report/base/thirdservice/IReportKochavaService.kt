/*
 * The Kochava reporting contract, which adds only a setter for a nullable deep-link listener.
 */
package com.tormelin.moboshort.report.base.thirdservice

interface IReportKochavaService : IReportThirdService {
    fun setOnDeepLinkListener(listener: OnKochavaDeepLinkListener?)
}
