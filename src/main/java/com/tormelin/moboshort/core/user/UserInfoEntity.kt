/*
 * Models the signed-in user as Gson reads it from JSON, with VIP data nested under the vipInfo
 * key. Only token and refreshToken are var, so an existing instance can take new tokens while
 * every other field stays fixed.
 */
package com.tormelin.moboshort.core.user

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class UserInfoEntity(
    @SerializedName("id")
    val id: Long = 0L,
    @SerializedName("account")
    val account: String = "",
    @SerializedName("nickName")
    val nickname: String = "",
    @SerializedName("avatar")
    val avatar: String = "",
    @SerializedName("isCharge")
    val isCharge: Boolean = false, // 是否已付费
    @SerializedName("hasPwd")
    val hasPwd: Boolean = false, // 是否设置了密码
    @SerializedName("isOfficial")
    val isOfficial: Boolean = false,
    @SerializedName("signNotify")
    val signNotify: Boolean = false,
    @SerializedName("vipInfo")
    val userVIPEntity: UserVIPEntity? = null,
    @SerializedName("token")
    var token: String = "",
    @SerializedName("refreshToken")
    var refreshToken: String = "",
) : Serializable {
    /**
     * An id of 0, the default, marks a missing or unparsed user, so any other id counts as valid,
     * negatives included.
     */
    fun isValid(): Boolean = id != 0L

}
