/*
 * List row tagged TYPE_TITLE or TYPE_SERIES, carrying untyped data that the reader must cast.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class SearchResultAdapterItem(
    val type: Int,
    val data: Any
) : Serializable {
    /**
     * Properties declared in the body are left out of equals, hashCode, copy and toString, so rows
     * compare only by type and data.
     */
    var seriesLabel: CharSequence? = null
    var seriesName: CharSequence = ""
    var seriesDesc: CharSequence = ""
    var seriesTagList: ArrayList<CharSequence> = arrayListOf()

    companion object {
        const val TYPE_TITLE = 1
        const val TYPE_SERIES = 2
    }


}
