/*
 * Holds the row position and nested second position of a clicked comment, where -1 means unset.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class CommentAdapterClickItem(
    var position: Int = -1,
    var secondPosition: Int = -1,
) : Serializable
