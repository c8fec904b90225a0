/*
 * ReportFacebookService calls this with the target URI, which is empty when there is none, and the
 * milliseconds elapsed since the fetch started.
 */
package com.tormelin.moboshort.report.base.thirdservice

interface OnFacebookDeepLinkListener {
    fun onDeepLinkReceived(targetUriStr: String?, requestTs: Long)
}
