/*
 * Wraps the returnRecommend payload read from JSON key backStepNormalItems; position and seriesId
 * default to -1, isDirty to false.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class BulkBuyApiEntity(
    @SerializedName("backStepNormalItems")
    val returnRecommend: BulkBuyEntity? = null,
    var position: Int = -1,
    //对应的剧的 ID
    var seriesId: Long = -1L,
    var isDirty: Boolean = false
) : Serializable
