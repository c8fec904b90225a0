/*
 * Receives the clicked view and a fontc tag's numeric id.
 */
package com.tormelin.moboshort.ui.web

import android.view.View

interface OnSpanClickListener {
    fun onSpanClick(v: View, id: Int)
}
