/*
 * Comment payload: a Long count covering comments and replies, plus the paged comment list, each
 * defaulting when absent.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class SeriesCommentEntity(
    @SerializedName("commentAndReplyTotal") val commentAndReplyTotal:Long = 0L,
    @SerializedName("commentPages") val commentPages:CommentPagesEntity = CommentPagesEntity()
) : Serializable {

}
