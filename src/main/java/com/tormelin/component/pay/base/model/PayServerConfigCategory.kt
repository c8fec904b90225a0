/*
 * Serializable, mutable payment category; since defaults are evaluated per call, each instance
 * gets its own new empty channelList.
 */
package com.tormelin.component.pay.base.model

import java.io.Serializable

data class PayServerConfigCategory(
    // 分类代码
    var code:Int = 1,
    // 分类名
    var name: String = "",
    // 展示类型
    var viewType:Int = 1,
    // 分类文案
    var subTitle:String = "",
    // 支付通道
    var channelList: ArrayList<PayServerConfigChannel> = arrayListOf()
):Serializable
