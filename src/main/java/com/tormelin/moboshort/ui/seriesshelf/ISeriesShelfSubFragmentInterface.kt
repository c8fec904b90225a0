/*
 * Lets the shelf host forward edit toggles and back presses to pages.
 */
package com.tormelin.moboshort.ui.seriesshelf

interface ISeriesShelfSubFragmentInterface {

    fun toggleEditMode()

    fun consumeBackPressed(): Boolean

}
