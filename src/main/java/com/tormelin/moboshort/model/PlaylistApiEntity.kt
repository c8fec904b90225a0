/*
 * Gson maps the JSON keys rows and total onto playlist and totalNum, and absent keys leave an
 * empty list and zero (-0L equals 0L).
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class PlaylistApiEntity(
    @SerializedName("rows") val playlist: ArrayList<FollowSeriesEntity> = arrayListOf(),
    @SerializedName("total") val totalNum: Long = -0L,
) :
    Serializable
