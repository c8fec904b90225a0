/*
 * Serializable error payload in which every text field defaults to empty, while the custom
 * parameter map and the report type default to null.
 */
package com.tormelin.component.pay.base.model

import java.io.Serializable

data class PayErrorDetailMessage(
    // 错误消息
    val bizMsg:String = "",
    // 错误详情
    val bizContent:String = "",
    // 动作来源
    val bizReferer:String = "",
    // 页面操作
    val bizInPageOperation:String = "",
    // 可自定义参数
    val customBizParamMap:HashMap<String,Any>? = null,
    // 上报类型（空时按支付错误上报）
    val bizType:String? = null
): Serializable
