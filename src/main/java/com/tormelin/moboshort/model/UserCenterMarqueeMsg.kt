/*
 * Pairs marquee text with a UserCenterMarqueeType, defaulting to empty text and UNKNOWN.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class UserCenterMarqueeMsg(val content: String = "", val type: UserCenterMarqueeType = UserCenterMarqueeType.UNKNOWN) : Serializable
