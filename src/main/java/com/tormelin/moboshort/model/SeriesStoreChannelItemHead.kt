/*
 * Holds the header of one store channel section as parsed from JSON by Gson; every field has a
 * zero or empty default, so a missing key never leaves it null. The style string is mapped to an
 * integer adapter item type, and small helpers test the style or the list id.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class SeriesStoreChannelItemHead(

    @SerializedName("title")
    val title: String = "",

    @SerializedName("listId")
    val listId: Long = 0L,

    @SerializedName("listType")
    val listType: Int = 0,

    @SerializedName("style")
    val style: String = "",

    @SerializedName("buttonHref")
    val buttonHref: String = "",

    @SerializedName("buttonText")
    val buttonText: String = "",

    @SerializedName("buttonIcon")
    val buttonIcon: String = "",

    @SerializedName("countDown")
    val countDown: Long = 0,

    @SerializedName("rows")
    val rows: Int = 0,

    @SerializedName("columns")
    val columns: Int = 0,

    @SerializedName("rankingType")
    val rankingType: Int = 0
) : Serializable {
    /**
     * The codes run 1 to 9 in declaration order and do not follow the digits in the style names;
     * for example, H14 maps to 9.
     */
    companion object {
        const val NONE = 0

        const val D1 = 1
        const val D4 = 2
        const val D9 = 3
        const val D10 = 4
        const val H4 = 5
        const val H6 = 6
        const val H7 = 7
        const val H8 = 8
        const val H14 = 9
    }

    /**
     * Matching is exact and case-sensitive, so "d1", an empty style or an unlisted one such as
     * "H5" all yield NONE (0).
     */
    val adapterItemType: Int
        get() {
            return when (style) {
                "D1" -> D1
                "D4" -> D4
                "D9" -> D9
                "D10" -> D10
                "H4" -> H4
                "H6" -> H6
                "H7" -> H7
                "H8" -> H8
                "H14" -> H14
                else -> NONE
            }
        }

    fun isTypeD1() = style == "D1"
    fun isTypeD9() = style == "D9"
    fun isTypeD10() = style == "D10"
    fun isTypeH14() = style == "H14"

    /**
     * Checks listId, not style, so the result does not depend on adapterItemType.
     */
    fun isHotChannel() = listId == 10L

}
