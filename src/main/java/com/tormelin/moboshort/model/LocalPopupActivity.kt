/*
 * Pairs a local image file path with an action string for PopupActivityDialog.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep

import java.io.Serializable

@Keep
data class LocalPopupActivity(
    val filePath: String,
    val ndActionStr: String,
) : Serializable
