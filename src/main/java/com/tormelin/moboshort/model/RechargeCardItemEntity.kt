/*
 * Describes one recharge tier parsed by Gson from server JSON, together with client-only fields
 * that are set after parsing, such as the chosen payment type and a format item id. Display text
 * is derived on demand. When a format template is present and not hidden, the getters pass it to
 * PayBizManager with formatItemId, or itemId when that is null. If the result is null or blank,
 * they fall back to the plain title or subTitle. Time-limited offers count down from
 * lastUpdateTime, which defaults to the moment the object is built, so changing that field moves
 * the whole window.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.tormelin.moboshort.repository.PayBizManager
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Keep stops shrinking tools from renaming or removing members that Gson fills by reflection.
 * Fields below the local marker have no SerializedName and are set by the client. For
 * localePriceText, a positive oriPrice adds a rate of price / oriPrice: for example, price 6.0 and
 * oriPrice 10.0 pass 0.6. When oriPrice is 0 or less, the plain template call is used instead, and
 * both original-price getters return subTitle. oriLocalPriceTextWithoutFormat always uses the
 * template "{0}" and the raw itemId, ignoring formatItemId. The countdown adds activitySeconds *
 * 1000 to lastUpdateTime, so 3600 seconds keeps the offer valid for 3,600,000 ms after that time.
 * Any negative activitySeconds makes isValid true whatever the clock says.
 */
@Keep
data class RechargeCardItemEntity(
    /**
     * 商品类型
     */
    @SerializedName("Code")
    val code: Int = 12,
    @SerializedName("Id")
    val id: Int = 0,
    /**
     * 充值档位id
     */
    @SerializedName("ItemId")
    val itemId: String = "",
    /**
     * 充值档位id
     */
    @SerializedName("ShopItemId")
    val shopItemId: Int = 0,
    /**
     * 价格
     */
    @SerializedName("PriceMoney")
    val priceMoney: Double = 0.0,
    /**
     * 赠送金币 没有给""
     */
    @SerializedName("BonusValue")
    val bonusValue: String = "",
    /**
     * 赠送金币数 没有给0
     */
    @SerializedName("BonusNumber")
    val bonusNumber: Double = 0.0,
    @SerializedName("CodeValue")
    var codeValue: String = "",

    /**
     * 权益天数
     */
    @SerializedName("SubscriptionDays")
    val subscriptionDay: Int = 0,

    /**
     * 原始标题
     */
    @SerializedName("OriTitle")
    val subTitle: String = "",

    /**
     * 角标
     */
    @SerializedName("Subscript")
    val subScript: String = "",

    /**
     * 宣传内容
     */
    @SerializedName("Content")
    val content: String = "",

    /**
     * 标题
     */
    @SerializedName("Title")
    val title: String = "",

    @SerializedName("FormatTitle")
    val formatTitle: String? = null,

    /**
     * 应支付价格
     */
    @SerializedName("Price")
    val price: Double = 0.0,

    /**
     * 原价
     */
    @SerializedName("OriPrice")
    val oriPrice: Double = 0.0,

    /**
     * 卡类型详情
     */
    @SerializedName("TotalInfo")
    val totalInfo: String = "",

    @SerializedName("TotalValue")
    val totalValue: String = "",

    /**
     * 礼包原始价格 用于展示
     */
    @SerializedName("OriginValue")
    val originValue: String = "",


    @SerializedName("CoinInfo")
    val coinInfo: String = "",

    @SerializedName("BonusInfo")
    val bonusInfo: String = "",

    @SerializedName("Percentage")
    val percentage: String = "",

    /**
     * 充值档位类型
     * 1-vip，2-签到卡
     */
    @SerializedName("Type")
    val type: Int = -1,


    /**
     * 签到卡类型
     */
    @SerializedName("SignInType")
    val signInType: Int = 1,

    /**
     * 签到卡标题
     */
    @SerializedName("FreeDayTitle")
    val freeDayTitle: String = "",

    /**
     * 签到卡次级标题
     */
    @SerializedName("MainTitle")
    val mainTitle: String = "",

    /**
     * 价值内容文案
     */
    @SerializedName("FreeDayContent")
    val freeDayContent: String = "",

    /**
     * 支付自定义透传信息
     */
    @SerializedName("CustomData")
    val payCustomData: String = "",

    /**
     * 支付sku缓存标识
     */
    @SerializedName("GoodsOptionId")
    val goodsOptionId: String = "",

    /**
     * 活动倒计时，为秒数，<0表示没活动无时间限制
     */
    @SerializedName("Seconds")
    val activitySeconds: Long = -1L,

    @SerializedName("AllItemIdList")
    val correspondingSkuItemList: ArrayList<PaymentCorrespondingSkuItem> = ArrayList(),

    @SerializedName("LimitCardItem")
    val limitCardItem: CoinShopItemEntity? = null,

    @SerializedName("SubscriptContent")
    val subscriptContent: String = "",

    /**
     * 活动跳转地址
     */
    @SerializedName("ActivityLink")
    val activityLink: String = "",

    /**
     * 是否是默认选中的权益卡
     */
    @SerializedName("IsDefault")
    val isDefault: Boolean = false,

    @SerializedName("ShapeType")
    val shapeType: Int = 2,

    @SerializedName("CoinValue")
    val coinValue: String = "",

    @SerializedName("LimitTimeType")
    val limitTimeType: Int = -1,

    @SerializedName("TotalBonusValue")
    val totalBonusValue: String = "",

    @SerializedName("ActivityZoneId")
    val activityZoneId: String = "",

    @SerializedName("StrategyId")
    val strategyId: String = "",

    /********************************本地自定义********************************/


    /**
     * 更新时间作为活动开启时间
     */
    var lastUpdateTime: Long = System.currentTimeMillis(),
    var channelExtInfo: String? = null,

    /**
     * 格式化价格使用的itemId，可自定义。
     */
    var formatItemId: String? = null,

    /**
     * 用户选择的支付类型
     */
    var toPaymentTypeInfo: PaymentTypeInfo? = null,

    /**
     * 是否隐藏换算价格
     */
    var isHideFormatTitle: Boolean = false,

    var paymentImgList: ArrayList<String>? = null,

    var oriPercentage: String = "",//原始折扣

) : Serializable {

    /**
     * 活动倒计时（毫秒）
     */
    fun activityCountdown() = this.lastUpdateTime + this.activitySeconds * 1000 - System.currentTimeMillis()

    /**
     * 充值类型名称
     */
    val cZLX ;get() = when(type){
        // Type 1 yields "vip", which is the same test that isVIP makes.
        1->"vip"
        // Type 2 is the sign-in card label. Any other value, including the default -1, falls
        // through to the ordinary recharge label.
        2->"签到卡充值"
        else->"普通充值"
    }

    /**
     * 获取本地化格式的价格文本
     */
    val localePriceText:String ;get() = if(formatTitle == null || isHideFormatTitle)title else (if(oriPrice>0) PayBizManager.formatPriceTemplateWithRate(formatTitle!!,formatItemId?:itemId,this.price / this.oriPrice) else PayBizManager.formatPriceTemplate(formatTitle!!,formatItemId?:itemId))?.takeIf{it.isNotBlank()}?:title

    /**
     * 获取<b>未经本地化</b>的原价货币文本。
     * 格式符为固定的<b>{0}</b>
     */
    val oriLocalPriceTextWithoutFormat:String ;get() = if(formatTitle == null || oriPrice<=0||isHideFormatTitle)subTitle else PayBizManager.formatPriceTemplate("{0}",itemId)?.takeIf{it.isNotBlank()}?:subTitle


    /**
     * 获取已本地化的<b>原</b>货币文本
     */
    val oriLocalePriceText:String ;get() = if(formatTitle == null || oriPrice<=0||isHideFormatTitle)subTitle else PayBizManager.formatPriceTemplate(formatTitle!!,formatItemId?:itemId)?.takeIf{it.isNotBlank()}?:subTitle

    /**
     * 是否vip
     */
    val isVIP:Boolean ;get() = type == 1



    /**
     * 是否有效，针对的是限时套餐，没有时间限制的[activitySeconds]为-1，认为一直有效
     */
    val isValid:Boolean ;get() = if(this.activitySeconds<0)true else activityCountdown()>0
}
