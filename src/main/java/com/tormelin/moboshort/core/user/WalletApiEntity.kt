/*
 * Bundles a wallet response: coin and bonus balances with their display strings, VIP data, and the
 * sign-in cards.
 */
package com.tormelin.moboshort.core.user

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.ArrayList

/**
 * The card list defaults to an empty ArrayList, so a missing signInCards key gives an empty list
 * rather than null.
 */
@Keep
data class WalletApiEntity(
    @SerializedName("coin")
    val coin: Long = 0L,    // 金币
    @SerializedName("bonus")
    val bonus: Long = 0L,   // 红利币
    @SerializedName("coinStr")
    val coinStr: String = "0",
    @SerializedName("bonusStr")
    val bonusStr: String = "0",
    @SerializedName("vipInfo")
    val userVIPEntity: UserVIPEntity? = null,
    @SerializedName("signInCards")
    val userSignInCardList: ArrayList<UserSignInCardEntity> = arrayListOf(),
) : Serializable
