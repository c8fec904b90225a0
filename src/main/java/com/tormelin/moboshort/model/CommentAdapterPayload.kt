/*
 * Comment adapter payload that pairs a SeriesCommentType with an optional clicked-item position.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class CommentAdapterPayload<T>(
    val type: SeriesCommentType,
    var clickItem: CommentAdapterClickItem? = null,
) : Serializable
