/*
 * Pairs episId with its like state and an optional thumb-up count string.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import java.io.Serializable

@Keep
class LocalLikeResult (
    val episId: Long,
    val isLike: Boolean,
    val thumbUpNumStr: String?
    )  : Serializable {
}
