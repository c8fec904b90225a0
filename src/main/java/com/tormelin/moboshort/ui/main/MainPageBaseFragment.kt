package com.tormelin.moboshort.ui.main

import android.graphics.Color
import com.tormelin.moboshort.core.base.BaseBizFragment

/**
 * Base of the main tab pages that MainActivity shows one at a time. Only the shown tab reaches
 * RESUMED (MainActivity caps the others at STARTED and hides them), so a page follows its
 * visibility through onResume and onPause.
 */
abstract class MainPageBaseFragment : BaseBizFragment() {

    /**
     * Colour of the tab bar while this page is shown.
     */
    open fun getNavigationBarColor(): Int {
        return Color.WHITE
    }

    /**
     * -1: the page has no id of its own.
     */
    open fun getPageId(): Int {
        return -1
    }
}
