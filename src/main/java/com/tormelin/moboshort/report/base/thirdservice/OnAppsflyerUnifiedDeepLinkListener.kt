/*
 * A callback carrying a raw and a deep-link string, both nullable, plus a long value.
 */
package com.tormelin.moboshort.report.base.thirdservice

interface OnAppsflyerUnifiedDeepLinkListener {
    fun onUnifiedDeepLinkReceived(raw: String?, deepLinkStr: String?, requestTs: Long)
}
