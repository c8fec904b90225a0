/*
 * Holds a signed-in user's profile, VIP details and session tokens, filled by Gson from the JSON
 * keys named in each @SerializedName. Only the token, its expiry and the refresh token are var, so
 * those three can change on an existing instance.
 */
package com.tormelin.moboshort.core.account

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
    val isCharge: Boolean = false,

    @SerializedName("hasPwd")
    val hasPwd: Boolean = false,

    // 是否官方号；
    @SerializedName("isOfficial")
    val isOfficial: Boolean = false,

    // 签到是否通知过了
    @SerializedName("signNotify")
    val signNotify: Boolean = false,

    @SerializedName("vipInfo")
    val userVIPEntity: UserVIPEntity? = null,

    @SerializedName("token")
    var token: String = "",

    @SerializedName("expireToken")
    var tokenExpireTs: Long = 0L,

    @SerializedName("refreshToken")
    var refreshToken: String = "",

    @SerializedName("isSignIn")
    val isSignIn: Boolean = false,
) : Serializable {

    /**
     * A zero id is the constructor default, so an entity built without an id counts as invalid; an
     * id of 42 gives true.
     */
    fun isValid(): Boolean = id != 0L
}
