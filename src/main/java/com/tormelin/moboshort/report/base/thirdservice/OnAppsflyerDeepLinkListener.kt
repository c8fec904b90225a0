/*
 * A callback carrying the AppsFlyer deep-link string and a refer value, both nullable, plus a long
 * value.
 */
package com.tormelin.moboshort.report.base.thirdservice

interface OnAppsflyerDeepLinkListener {
    fun onDeepLinkReceived(refer: String?, deepLinkStr: String?, requestTs: Long)
}
