/*
 * Callback for a received deep link, which may be null, plus a timestamp.
 */
package com.tormelin.moboshort.report.base.thirdservice

interface OnFirebaseDeepLinkListener {
    fun onDeepLinkReceived(link: String?, timestamp: Long)
}
