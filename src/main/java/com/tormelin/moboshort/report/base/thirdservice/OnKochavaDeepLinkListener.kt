/*
 * A callback carrying a non-null attribution JSONObject and a long value.
 */
package com.tormelin.moboshort.report.base.thirdservice

import org.json.JSONObject

interface OnKochavaDeepLinkListener {
    fun onDeepLinkReceived(attributionJson: JSONObject, requestTs: Long)
}
