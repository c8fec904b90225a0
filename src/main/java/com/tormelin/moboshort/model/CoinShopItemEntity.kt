/*
 * Holds one coin-shop charge item read from JSON through Gson, with server fields mapped by their
 * serialized names and unannotated fields used for client-side state such as selection and payment
 * info. Countdown checks measure from lastUpdateTime, which defaults to the moment the object is
 * constructed. The display price goes through PayBizManager's template formatting first and falls
 * back to the raw title.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.tormelin.moboshort.repository.PayBizManager
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Keeps the class and its members through code shrinking, so Gson's reflection can still match the
 * fields to JSON names.
 */
@Keep
data class CoinShopItemEntity(
    @SerializedName("Id") var id: Int = 0,
    @SerializedName("Title") val title: String = "",
    @SerializedName("FormatTitle") val formatTitle: String? = null,
    @SerializedName("Detail") val detail: String = "",
    @SerializedName("Remark") val remark: String = "",
    @SerializedName("ExtStr") var extStr: String = "",
    @SerializedName("ShopItemId") val shopItemId: Int = 0,
    @SerializedName("ItemId") var itemId: String = "",
    @SerializedName("TipColor") val tipColor: String = "",
    @SerializedName("Price") val price: Double = 0.0,
    @SerializedName("IsDefault") val isDefault: Boolean = false,
    @SerializedName("ShopPayType") var shopPayType: Int = 0,
    @SerializedName("Percentage") var percentage: String = "",
    @SerializedName("AllItemIdList") val correspondingSkuItemList: ArrayList<PaymentCorrespondingSkuItem> = arrayListOf(),
    @SerializedName("Code") var code: Int = 12,
    @SerializedName("CodeValue") var codeValue: String = "",
    @SerializedName("ChargeItemTag") val chargeItemTag: String = "",
    @SerializedName("Seconds") val activitySeconds: Long = -1L,
    @SerializedName("OrignGiftMoneyStr") val originalGiftMoneyStr: String = "",
    @SerializedName("CustomData") val payCustomData: String = "",
    @SerializedName("PriceMoney") val priceMoney: Double = 0.0,
    @SerializedName("BonusNumber") val bonusNumber: Double = 0.0,
    @SerializedName("GoodsOptionId") val goodsOptionId: String = "",
    @SerializedName("CoinValue") val coinValueStr: String = "",
    @SerializedName("TotalValue") val totalBonusValueStr: String = "",
    //1-对应：单剧限免 2-对应：全站限免 0-普通充值项
    @SerializedName("PropType") val propType: Int = 0,
    @SerializedName("Content") val content: String = "",
    @SerializedName("Instruction") val instruction: String = "",
    @SerializedName("ActivityLink") val activityLink: String = "",

    var isSelected: Boolean = false,
    var lastUpdateTime: Long = System.currentTimeMillis(),
    var channelExtInfo: String? = null,
    var toPaymentTypeInfo: PaymentTypeInfo? = null,
    var isHideFormatTitle: Boolean = false,
    var paymentImgList: ArrayList<String>? = null,
    var oriPercentage: String = ""
) : Serializable {

    // True only for the two limited-free prop types (1 and 2) that cZLX gives their own labels.
    val isLimitedCard: Boolean
        get() = propType == 1 || propType == 2

    // Remaining milliseconds, which turn negative once the window has passed. For example,
    // lastUpdateTime 10_000, activitySeconds 60 and a current time of 40_000 give 10_000 + 60_000
    // − 40_000 = 30_000.
    fun activityCountdown(): Long {
        return lastUpdateTime + activitySeconds * 1000 - System.currentTimeMillis()
    }

    // Any propType other than 1 or 2, including unknown values, falls through to the ordinary-item
    // label.
    val cZLX: String
        get() = when (propType) {
            1 -> {
                "单剧限免"
            }
            2 -> {
                "全站限免"
            }
            else -> {
                "普通充值项"
            }
        }

    // A negative duration means the item never expires
    fun isValid(): Boolean {
        if (activitySeconds < 0) {
            return true
        }
        // With activitySeconds of 0 the countdown is at most zero, so the item is already invalid.
        return activityCountdown() > 0
    }

    val localePriceText: String
        get() {
            // The formatted template is tried only when formatTitle exists and has not been
            // hidden.
            if(formatTitle != null && !isHideFormatTitle) {
                val formatLocaleText = PayBizManager.formatSubsPriceTemplate(formatTitle, itemId)
                // A null or blank formatting result drops through to the plain title.
                if(!formatLocaleText.isNullOrBlank()) {
                    return formatLocaleText
                }
            }
            return title
        }
}
