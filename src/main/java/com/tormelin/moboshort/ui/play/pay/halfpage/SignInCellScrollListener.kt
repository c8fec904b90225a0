package com.tormelin.moboshort.ui.play.pay.halfpage

import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.model.RechargeCardItemEntity
import com.tormelin.moboshort.ui.widget.RollingTextView

/**
 * When the rolling number stops with a non-blank subtitle, the original price is shown and the
 * return shimmer starts. A blank subtitle leaves both as they are.
 */
class SignInCellScrollListener(
    private val entity: RechargeCardItemEntity,
    private val holder: MixPayAdapter.SignInCellViewHolder
) :
    RollingTextView.NumberScrollListener {
    override fun onScrollEnd() {
        if (!entity.subTitle.isNullOrBlank()) {
            holder.originPriceView.makeVisible()
            holder.shimmerView.setShimmerImage(R.drawable.bg_return_shimmer)
            holder.shimmerView.startShimmer()
        }
    }
}
