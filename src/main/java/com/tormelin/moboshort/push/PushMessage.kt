/*
 * Carries one push notification's fields between three forms: a Gson JSON string, a received
 * Bundle and Intent extras. The Bundle and Intent forms use the JSON key names, so the extras
 * written by writeIntoIntent can be fed back to bundleToJsonStr to rebuild the same fields. The
 * custom string holds nested JSON that customObj parses into PushMessageCustom.
 */
package com.tormelin.moboshort.push

import android.content.Intent
import android.os.Bundle
import androidx.annotation.Keep
import com.tormelin.moboshort.core.util.GsonUtil
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every parameter has a default, so the class gets a no-argument constructor and any key the JSON
 * or Bundle lacks keeps that default.
 */
@Keep
data class PushMessage(
    @SerializedName("moboVideoMessageId")
    val messageId: String = "",

    @SerializedName("act")
    val act: String = "",

    @SerializedName("title")
    val title: String = "",

    @SerializedName("subTitle")
    val subTitle: String = "",

    @SerializedName("smallImage")
    val smallImage: String = "",

    @SerializedName("smallImage2")
    val smallImage2: String = "",

    @SerializedName("badge")
    val badge: Int = 0,

    @SerializedName("backImage")
    val backImage: String = "",

    @SerializedName("titleColor")
    val titleColor: String = "#ffffff",

    @SerializedName("subTitleColor")
    val subTitleColor: String = "#ffffff",

    @SerializedName("label")
    val label: String = "",

    @SerializedName("button")
    val button: String = "",

    @SerializedName("pushStyle")
    val pushStyle: String = "",

    @SerializedName("body")
    val pushContent: String = "",

    @SerializedName("custom")
    val custom: String = "",
) : Serializable {

    /**
     * Parsed again on every read, with nothing cached; a blank custom string gives null without
     * calling Gson.
     */
    val customObj: PushMessageCustom?
        get() {
            return if (custom.isNotBlank()) {
                GsonUtil.fromJson(custom, PushMessageCustom::class.java)
            } else null
        }

    fun toJsonStr(): String {
        return GsonUtil.toJson(this)
    }

    companion object {

        /**
         * True only when the key holds a String, even an empty one; a missing key or a null bundle
         * gives false.
         */
        fun hasMessageId(bundle: Bundle?) =
            bundle?.getString("moboVideoMessageId") != null

        fun fromJsonStr(pushJsonStr: String): PushMessage? {
            return GsonUtil.fromJson(
                pushJsonStr, PushMessage::class.java
            )
        }

        /**
         * Returns an empty string when the message id is absent or building fails. Only the eleven
         * keys that writeIntoIntent also writes are read, so smallImage2, label, button and
         * pushStyle keep their defaults.
         */
        fun bundleToJsonStr(bundle: Bundle): String {
            if (!hasMessageId(bundle)) return ""
            try {
                val pushMessage = PushMessage(
                    messageId = bundle.getString("moboVideoMessageId", ""),
                    act = bundle.getString("act", ""),
                    title = bundle.getString("title", ""),
                    subTitle = bundle.getString("subTitle", ""),
                    smallImage = bundle.getString("smallImage", ""),
                    badge = bundle.getInt("badge", 0),
                    backImage = bundle.getString("backImage", ""),
                    titleColor = bundle.getString("titleColor", "#ffffff"),
                    subTitleColor = bundle.getString("subTitleColor", "#ffffff"),
                    custom = bundle.getString("custom", ""),
                    pushContent = bundle.getString("body", ""),
                )
                return pushMessage.toJsonStr()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return ""
        }
    }

    /**
     * Any exception is swallowed, leaving whatever extras were already put.
     */
    fun writeIntoIntent(intent: Intent) {
        try {
            intent.putExtra("moboVideoMessageId", messageId)
            intent.putExtra("act", act)
            intent.putExtra("title", title)
            intent.putExtra("subTitle", subTitle)
            intent.putExtra("smallImage", smallImage)
            intent.putExtra("badge", badge)
            intent.putExtra("backImage", backImage)
            intent.putExtra("titleColor", titleColor)
            intent.putExtra("subTitleColor", subTitleColor)
            intent.putExtra("custom", custom)
            intent.putExtra("body", pushContent)
        } catch (_: Exception) {
        }
    }
}
