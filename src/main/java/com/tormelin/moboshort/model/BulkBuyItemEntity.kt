/*
 * Describes one selectable bulk-buy option parsed by Gson: an episode range, episode counts, price
 * figures, pay identifiers and display titles. The only mutable property is codeValue.
 * localePriceText picks the text to show for the price, preferring a template formatted by
 * PayBizManager and otherwise falling back to the plain title.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.tormelin.moboshort.repository.PayBizManager
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class BulkBuyItemEntity(
    @SerializedName("startEpisNum")
    val startEpisNum: Int = 0,
    @SerializedName("endEpisNum")
    val endEpisNum: Int = 0,
    @SerializedName("originalEpisCount")
    val originalEpisCount: Int = 0,
    @SerializedName("nowEipsCount")
    val nowEpisCount: Int = 0,
    @SerializedName("planRatio")
    val planRatio: Int = 0,
    @SerializedName("id")
    val id: Int = 0,
    @SerializedName("code")
    val code: Int = 0,

    @SerializedName("title")
    val title: String = "",
    @SerializedName("formatTitle")
    val formatTitle: String? = null,
    @SerializedName("itemId")
    val itemId: String = "",
    @SerializedName("price")
    val price: Double = 0.0,
    @SerializedName("customData")
    val payCustomData: String = "",
    @SerializedName("isDefault")
    val isDefault: Boolean = false,
    @SerializedName("bonusNumber")
    val bonusNumber: Double = 0.0,
    @SerializedName("priceMoney")
    val priceMoney: Double = 0.0,
    @SerializedName("codeValue")
    var codeValue: String = "",
    @SerializedName("shopItemId")
    val shopItemId: Int = 0,
    @SerializedName("goodsOptionId")
    val goodsOptionId: String = ""
) : Serializable {
    /**
     * The value is the same fixed text for every instance and does not depend on any field.
     */
    val cZLX: String
        get() = "批量购买"

    /**
     * The fallback to title happens when formatTitle is null or when the formatted result is
     * blank; for example, a template result of "  " shows title instead.
     */
    val localePriceText: String
        get() = formatTitle?.let {
            // Inside let, formatTitle is non-null, and itemId selects the price that the template
            // is filled with.
            PayBizManager.formatSubsPriceTemplate(formatTitle, itemId)
        }?.takeIf { it.isNotBlank() } ?: title
}
