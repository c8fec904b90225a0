/*
 * The number in each constant's comment equals its ordinal, so reordering the constants changes
 * those values.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep

@Keep
enum class SeriesCommentType {
    ADD_REPLY,      /**（0:添加评论回复）*/
    COMMENT_OR_REPLY_LIKE,      /**（1:评论或回复点赞）*/
    DELETE_OR_REPORT_REPLY,      /**（2:评论或者回复删除&举报）*/
    EXPANDED_REPLY_LIST,      /**（3:展开回复列表）*/
}
