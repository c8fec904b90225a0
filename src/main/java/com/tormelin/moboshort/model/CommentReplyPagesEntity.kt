/*
 * Holds one page of replies as read from JSON: the list under "rows" and the count under "total".
 */
package com.tormelin.moboshort.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.ArrayList

/**
 * total is taken as sent and is not derived from the size of commentReplyList.
 */
data class CommentReplyPagesEntity (
    @SerializedName("rows")
    val commentReplyList : ArrayList<CommentReplyDataEntity> = arrayListOf<CommentReplyDataEntity>(),
    @SerializedName("total")
    val total : Long = 0,
    var clickItem: CommentAdapterClickItem? = null
) : Serializable
