/*
 * Carries extra options for an action in one Serializable value, where each default stands for
 * "not set".
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.tormelin.moboshort.Event
import java.io.Serializable

@Keep
data class LocalNdActionExtraParams(
    val activityRequestCode: Int = Int.MIN_VALUE,
    val rechargeTarget: Int = -1,
    val rechargeExtParam: String = "",
    val needChangeLanguageWithSeriesId: Boolean = false,
    val needBrowserResult: Boolean = true, // 是否需要browser的结果
    val saPageEvent: Event? = null,
    val saWidgetEvent: Event? = null
) : Serializable {

    /**
     * Int.MIN_VALUE is the default that means no request code was given, so any other value,
     * including 0 or a negative one, counts as valid.
     */
    val isActivityRequestCodeValid: Boolean
        get() = activityRequestCode != Int.MIN_VALUE
}
