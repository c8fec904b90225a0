/*
 * Holds two string lists read from the JSON keys "charge" and "subscription", each empty by
 * default.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class GoodsConfigApiEntity(
    @SerializedName("charge")
    val inAppItemList: ArrayList<String> = arrayListOf(),
    @SerializedName("subscription")
    val subsAppItemList: ArrayList<String> = arrayListOf(),
) : Serializable {
    /**
     * True when at least one list has entries, so a response with both lists empty counts as
     * invalid.
     */
    fun isDataValid() = inAppItemList.isNotEmpty() || subsAppItemList.isNotEmpty()
}
