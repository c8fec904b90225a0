/*
 * Holds a bonus result parsed from JSON: a bonus description string and an optional
 * ExtraTaskEntity read from the key "addtionTask".
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class SignTaskGetBonusResultEntity(
    @SerializedName("bonusNumDescription")
    val bonusNumDescription: String = "",
    @SerializedName("addtionTask")
    val extraTask: ExtraTaskEntity? = null,
    var localTaskId: String = ""
): Serializable
