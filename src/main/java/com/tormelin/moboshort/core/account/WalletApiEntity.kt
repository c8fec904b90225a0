/*
 * Carries a wallet's coin and bonus balances as numbers and display strings, plus optional VIP and
 * limited-free-card details and a list of sign-in cards.
 */
package com.tormelin.moboshort.core.account

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * String balances default to "0" to match the zero numbers, and the card list defaults to empty.
 */
@Keep
data class WalletApiEntity(

    @SerializedName("coin")
    val coin: Long = 0L,

    @SerializedName("bonus")
    val bonus: Long = 0L,

    @SerializedName("coinStr")
    val coinStr: String = "0",

    @SerializedName("bonusStr")
    val bonusStr: String = "0",

    @SerializedName("vipInfo")
    val userVIPEntity: UserVIPEntity? = null,

    @SerializedName("signInCards")
    val userSignInCardList: ArrayList<UserSignInCardEntity> = arrayListOf(),

    @SerializedName("limitFreeCardInfo")
    val userLimitedCardEntity: UserLimitedCardEntity? = null,

    ) : Serializable
