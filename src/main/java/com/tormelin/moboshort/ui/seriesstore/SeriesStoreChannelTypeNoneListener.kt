/*
 * Supplies the view holder for a channel item type with nothing to show; each holder wraps a new,
 * empty FrameLayout.
 */
package com.tormelin.moboshort.ui.seriesstore

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import com.chad.library.adapter4.BaseMultiItemAdapter
import com.tormelin.moboshort.model.SeriesStoreChannelItem

class SeriesStoreChannelTypeNoneListener : BaseMultiItemAdapter.OnMultiItemAdapterListener<SeriesStoreChannelItem, SeriesStoreChannelAdapter.TypeNoneVH> {

    override fun onCreate(context: Context, parent: ViewGroup, viewType: Int): SeriesStoreChannelAdapter.TypeNoneVH {
        return SeriesStoreChannelAdapter.TypeNoneVH(
            FrameLayout(context)
        )
    }

    /**
     * Nothing is bound, so items of this type appear as the bare frame.
     */
    override fun onBind(holder: SeriesStoreChannelAdapter.TypeNoneVH, position: Int, item: SeriesStoreChannelItem?) {

    }

}
