package com.tormelin.component.httpbiz

import com.google.gson.annotations.SerializedName

/**
 *
 * CDHttpRespData
 *
 * 网络通信统一应答模板
 */
data class CDHttpRespData<T>(
    @SerializedName("StatusCode")
    val statusCode: Int = 10000,
    @SerializedName("ActionId")
    val actionId: Int = 0,
    @SerializedName("Description")
    val description: String = "",
    @SerializedName("ResponseObject")
    val responseObject: T? = null,
    @SerializedName("St")
    val st: String = "",
    @SerializedName("RmId")
    val rmId: Int = 0
)
