/*
 * Pairs a list of items with a separate Long total count.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep

import java.io.Serializable
import java.util.ArrayList

@Keep
data class PageLoadResult<T>(
    val itemList: ArrayList<T>,
    val totalCount: Long
) : Serializable
