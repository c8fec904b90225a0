/*
 * Describes an ad event on a page: pageId, pageName and positionId must be given, while the
 * element and strategy fields are optional and default to null.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class LocalADEventModel(
    val pageId: String,                 //页面id
    val pageName: String,               //页面名称
    val elementName: String? = null,    //元素Name
    val elementId: String? = null,      //元素id
    val elementType: Int? = null,       //元素类型
    val eventStrategyId: String? = null,//访问策略id
    val mainStrategyId: String? = null, //本次使用策略id
    val positionId:Int
) : Serializable
