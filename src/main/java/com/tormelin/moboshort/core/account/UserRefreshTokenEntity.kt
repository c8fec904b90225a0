package com.tormelin.moboshort.core.account

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Answer of refreshTokenForNew: the new token and its expiry, under the same keys as in
 * UserInfoEntity.
 */
@Keep
data class UserRefreshTokenEntity(
    @SerializedName("token")
    val token: String = "",

    @SerializedName("expireToken")
    val tokenExpireTs: Long = 0L,
) : Serializable
