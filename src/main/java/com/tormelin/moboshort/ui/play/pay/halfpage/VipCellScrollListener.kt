package com.tormelin.moboshort.ui.play.pay.halfpage

import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.model.RechargeCardItemEntity
import com.tormelin.moboshort.ui.widget.RollingTextView

/**
 * When the rolling number stops, a non-blank subtitle is shown and the return shimmer starts. A
 * blank subtitle stays hidden.
 */
class VipCellScrollListener(
    private val entity: RechargeCardItemEntity,
    private val holder: MixPayAdapter.VipCellViewHolder
) :
    RollingTextView.NumberScrollListener {
    override fun onScrollEnd() {
        if (!entity.subTitle.isNullOrBlank()) {
            holder.subTitleView.makeVisible()
            holder.shimmerView.setShimmerImage(R.drawable.bg_return_shimmer)
            holder.shimmerView.startShimmer()
        }
    }
}
