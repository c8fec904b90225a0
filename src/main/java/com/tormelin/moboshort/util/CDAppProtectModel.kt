/*
 * Holds one app-protection setting with empty defaults; @Keep shields it from code shrinking.
 */
package com.tormelin.moboshort.util

import androidx.annotation.Keep

@Keep
data class CDAppProtectModel(
    val key: String = "",
    val type: Int = 0,
    val report: Boolean = false,
    val reportKey: String = ""
)
