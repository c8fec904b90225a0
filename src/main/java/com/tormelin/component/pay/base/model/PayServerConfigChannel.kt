package com.tormelin.component.pay.base.model

import java.io.Serializable

/**
 * Every field has a default, allowing a no-argument constructor; payType and payId start at -1.
 */
data class PayServerConfigChannel(
    // 支付方式文案
    var name: String = "",
    // 支付方式，只作显示用
    var description: String = "",
    // 框架内部使用
    var payType:Int = -1,
    // 服务端
    var payId:Int = -1,
    // 展示平台
    var viewType:Int = 1,
    // 微信充值档位
    var weixinItems:String = "",
    // 默认0 不限制，档位价格，超过此金额显示。
    var amountLimit:Int = 0
):Serializable
