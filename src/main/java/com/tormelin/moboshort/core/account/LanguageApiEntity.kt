/*
 * Gson model of the language-list response: the default language id, 3 when the field is absent,
 * and the list of resource entries.
 */
package com.tormelin.moboshort.core.account

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

import java.io.Serializable

@Keep
data class LanguageApiEntity(

    @SerializedName("defaultLangId")
    val defaultLangId: Int = 3,

    @SerializedName("list")
    val langResourceList: ArrayList<LangResourceEntity> = arrayListOf(),
):Serializable
