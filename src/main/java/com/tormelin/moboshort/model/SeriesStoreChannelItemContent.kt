/*
 * A Serializable Gson model of one channel entry. It holds a series, an optional episode and
 * nullable campaign fields. getOperationItem folds these fields once into a cached OperationItem
 * whose fields all have non-null values.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.tormelin.moboshort.core.biz.OperationItem
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class SeriesStoreChannelItemContent(
    @SerializedName("seriesVO")
    val seriesEntity: SeriesEntity = SeriesEntity(),

    @SerializedName("episVO")
    val episDetailEntity: EpisDetailEntity? = null,

    //频道内容运营策略活动字段
    @SerializedName("activityId")//运营活动id
    val activityId: String? = null,
    @SerializedName("groupId")//运营活动组id
    val groupId: String? = null,
    @SerializedName("strategyId")//运营策略id
    val strategyId: String? = null,
    @SerializedName("positionId")//运营资源位id
    val positionId: String? = null,
    @SerializedName("activityType")//运营活动类型
    val activityType: Int? = null,
    @SerializedName("exposeType")//运营展示类型
    val exposeType: Int? = null,
    @SerializedName("activityLink")
    val activityLink: String? = null,

    ) : Serializable {

    /**
     * Builds the OperationItem on the first call and returns that same instance on every later
     * call. Because the source fields are val, the cached copy cannot drift from them.
     */
    fun getOperationItem(): OperationItem {
        if (mOperationItem == null) {
            // Null ids become "0", null types become 0 and a null link becomes "". For example, an
            // entry with no strategyId yields strategyId "0".
            mOperationItem = OperationItem(
                strategyId = strategyId ?: "0", //一定不要为null
                activityId = activityId ?: "0",
                positionId = positionId ?: "0",
                groupId = groupId ?: "0",
                activityType = activityType ?: 0,
                exposeType = exposeType ?: 0,
                activityLink = activityLink ?: ""
            )
        }
        // The !! cannot throw here, because the branch above has just assigned the field if it was
        // null.
        return mOperationItem!!
    }

    /**
     * Declared in the body rather than the constructor, so it is left out of equals, hashCode,
     * copy and toString.
     */
    private var mOperationItem: OperationItem? = null
}
