/*
 * Bundles a splash ad's file path, action string and countdown, made Serializable; the operation
 * item and series id may be null.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.tormelin.moboshort.core.biz.OperationItem
import java.io.Serializable

@Keep
data class LocalSplashAD(
    val filePath: String,
    val ndActionStr: String,
    val countDown: Long,
    val operationItem: OperationItem?,
    val seriesId: Long?
) : Serializable
