package com.tormelin.moboshort.ui.seriesstore

import com.tormelin.moboshort.core.base.BaseBizFragment

/**
 * Base of the store's channel pages: each tells the store, through the listener that the pager
 * hands it, whether its top shows the special (banner) toolbar.
 */
abstract class SeriesStoreSubBaseFragment : BaseBizFragment() {

    private var specialToolbarListener: SeriesStoreFragment.OnSpecialToolbarListener? = null

    fun setSpecialToolbarListener(listener: SeriesStoreFragment.OnSpecialToolbarListener?) {
        specialToolbarListener = listener
    }

    fun getSpecialToolbarListener(): SeriesStoreFragment.OnSpecialToolbarListener? = specialToolbarListener
}
