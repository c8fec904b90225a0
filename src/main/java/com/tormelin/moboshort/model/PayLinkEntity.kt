/*
 * Holds the three payment link forms returned for a payment, each read from its JSON key and empty
 * when absent.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class PayLinkEntity(
    @SerializedName("NormalUrl")
    val normalLink: String = "",
    @SerializedName("SchemeUrl")
    val schemeUrl: String = "",
    @SerializedName("ApplinkUrl")
    val appLinkUrl: String = ""
) : Serializable
