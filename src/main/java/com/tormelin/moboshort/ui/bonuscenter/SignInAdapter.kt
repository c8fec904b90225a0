/*
 * Shows a daily sign-in strip in a RecyclerView, with one cell per day item and a separate cell
 * layout for the item at position 6. The adapter holds the current streak and whether the user
 * signed in today, and both view holders read these values while binding to pick each cell's
 * background, text colours and check mark. setSignInData stores the two values before it submits
 * the list, so cells bound from the new list see the new streak. The holders also read the
 * adapter's shared drawables and colours, so those fields must be ready before any binding.
 */
package com.tormelin.moboshort.ui.bonuscenter

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter4.BaseMultiItemAdapter
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.CDApplication
import com.tormelin.moboshort.core.util.dpToPx
import com.tormelin.moboshort.core.util.dpToPxInt
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.setGone
import com.tormelin.moboshort.core.util.setInvisible
import com.tormelin.moboshort.core.util.ImageUtil
import com.tormelin.moboshort.model.BonusSignInItemEntity
import com.tormelin.moboshort.ui.widget.RoundFrameLayout
import com.tormelin.moboshort.ui.widget.RoundView
import com.tormelin.moboshort.util.AppBizUtil

class SignInAdapter : BaseMultiItemAdapter<BonusSignInItemEntity>() {

    /**
     * Number of days already signed in a row. Positions below this value are drawn as signed, and
     * the position equal to it is highlighted.
     */
    var continueSignInDays = 0
    /**
     * Read only by the last-day cell, where it decides whether a streak of 6 highlights that cell.
     */
    var hasSignInToday = false

    private val normalViewType = 1
    private val lastViewType = 2

    /**
     * Every background drawable below uses this radius, so all cell shapes share the same corner
     * size.
     */
    private val cornerRadius = 12.dpToPx().toFloat()
    private val whiteBackground: GradientDrawable =
        ImageUtil.roundedSolid(cornerRadius, Color.WHITE)

    private val redBackground: GradientDrawable =
        ImageUtil.roundedSolid(cornerRadius, Color.parseColor("#ef3555"))

    private val darkTextColor = Color.parseColor("#222222")
    private val whiteTextColor = Color.WHITE

    private val whiteCircleBackground: GradientDrawable =
        ImageUtil.roundedSolid(cornerRadius, Color.WHITE)

    private val redCircleBackground: GradientDrawable =
        ImageUtil.roundedSolid(cornerRadius, Color.parseColor("#ef3555"))

    /**
     * Sets the streak state first and submits the list last. If the order were reversed, cells
     * bound from the new list could still read the old streak.
     */
    fun setSignInData(
        continueSignInDays: Int,
        hasSignInToday: Boolean,
        data: List<BonusSignInItemEntity>
    ) {
        this.continueSignInDays = continueSignInDays
        this.hasSignInToday = hasSignInToday
        submitList(data)
    }

    private val normalAdapterListener =
        object : BaseMultiItemAdapter.OnMultiItemAdapterListener<BonusSignInItemEntity, NormalTypeVH> {
            override fun onCreate(
                context: Context,
                parent: ViewGroup,
                viewType: Int
            ): NormalTypeVH {
                val itemView = LayoutInflater.from(context)
                    .inflate(
                        R.layout.bonus_center_sign_in_list_item_type_day_normal,
                        parent,
                        false
                    )
                // The holder keeps a reference to the adapter so that each bind reads the current
                // streak fields rather than values copied when the holder was created.
                return NormalTypeVH(itemView, this@SignInAdapter)
            }

            override fun onBind(
                holder: NormalTypeVH,
                position: Int,
                item: BonusSignInItemEntity?
            ) {
                holder.bind(position, item)
            }
        }

    private val lastAdapterListener =
        object : BaseMultiItemAdapter.OnMultiItemAdapterListener<BonusSignInItemEntity, LastTypeVH> {
            override fun onCreate(
                context: Context,
                parent: ViewGroup,
                viewType: Int
            ): LastTypeVH {
                val itemView = LayoutInflater.from(context)
                    .inflate(
                        R.layout.bonus_center_sign_in_list_item_type_day_last,
                        parent,
                        false
                    )
                return LastTypeVH(itemView, this@SignInAdapter)
            }

            override fun onBind(
                holder: LastTypeVH,
                position: Int,
                item: BonusSignInItemEntity?
            ) {
                holder.bind(position, item)
            }
        }

    /**
     * The view type depends only on the position, and the list argument is unused. Only position 6
     * gets the last-day layout, and any positions after it use the normal layout.
     */
    init {
        addItemType(normalViewType, normalAdapterListener)
        addItemType(lastViewType, lastAdapterListener)
        // The seventh day uses the dedicated last-day layout
        onItemViewType { position, list ->
            if (position == 6) {
                lastViewType
            } else {
                normalViewType
            }
        }
    }

    class NormalTypeVH(itemView: View, val adapter: SignInAdapter) :
        RecyclerView.ViewHolder(itemView) {
        private val rootView: RoundFrameLayout = itemView.findViewById(R.id.rootView)
        private val valueView: TextView = itemView.findViewById(R.id.valueView)
        private val dayView: TextView = itemView.findViewById(R.id.dayView)
        private val maskView: RoundView = itemView.findViewById(R.id.maskView)
        private val hasSignInView: ImageView = itemView.findViewById(R.id.hasSignInView)

        /**
         * With continueSignInDays = 3, positions 0 to 2 show the mask and check mark, position 3
         * gets the highlighted background and white text, and positions 4 and 5 are plain. The day
         * label comes from item.index, not from the position.
         */
        fun bind(position: Int, item: BonusSignInItemEntity?) {
            // A null item skips binding, so a recycled holder keeps whatever it showed before.
            if (item == null) {
                return
            }
            valueView.text = item.bonus.toString()
            dayView.text = AppBizUtil.getFormattedString(
                CDApplication.baseContext,
                R.string.days,
                item.index.toString()
            )
            if (position < adapter.continueSignInDays) {
                rootView.background = adapter.whiteBackground
                maskView.makeVisible()
                hasSignInView.makeVisible()
                valueView.setTextColor(adapter.darkTextColor)
                dayView.setTextColor(adapter.darkTextColor)
            } else {
                // Both views are hidden on every non-signed path because holders are recycled and
                // may still show them from an earlier bind.
                maskView.setInvisible()
                hasSignInView.setInvisible()
                // The next day to sign is highlighted whatever the value of hasSignInToday.
                if (position == adapter.continueSignInDays) {
                    rootView.background = adapter.redBackground
                    valueView.setTextColor(adapter.whiteTextColor)
                    dayView.setTextColor(adapter.whiteTextColor)
                } else {
                    rootView.background = adapter.whiteBackground
                    valueView.setTextColor(adapter.darkTextColor)
                    dayView.setTextColor(adapter.darkTextColor)
                }
            }
        }
    }

    class LastTypeVH(itemView: View, val adapter: SignInAdapter) : RecyclerView.ViewHolder(itemView) {
        private val rootView: RoundFrameLayout = itemView.findViewById(R.id.rootView)
        private val valueView: TextView = itemView.findViewById(R.id.valueView)
        private val dayView: TextView = itemView.findViewById(R.id.dayView)
        private val maskView: RoundView = itemView.findViewById(R.id.maskView)
        private val hasSignInView: ImageView = itemView.findViewById(R.id.hasSignInView)
        private val iconView: ImageView = itemView.findViewById(R.id.iconView)

        fun bind(position: Int, item: BonusSignInItemEntity?) {
            if (item == null) {
                return
            }
            valueView.text = item.bonus.toString()
            dayView.text = AppBizUtil.getFormattedString(
                CDApplication.baseContext,
                R.string.days,
                item.index.toString()
            )
            // A full streak of 7 means the last day is signed: the mask, the check mark and the
            // value are shown, and the icon shrinks to 28dp and is centred.
            if (adapter.continueSignInDays == 7) {
                rootView.background = adapter.whiteCircleBackground


                // The value is made visible again here because the fallback branch hides it, and a
                // recycled holder may come from that state.
                maskView.makeVisible()
                hasSignInView.makeVisible()
                valueView.makeVisible()
                // The icon's params are changed in place. Gravity is set only when the params are
                // FrameLayout params, and the cast quietly skips it otherwise.
                iconView.layoutParams.apply {
                    width = 28.dpToPxInt()
                    height = width
                }.also {
                    (it as? FrameLayout.LayoutParams)?.gravity = Gravity.CENTER
                }
                // Assigning the same params object back goes through View.setLayoutParams, which
                // requests a new layout so the size and gravity changes take effect.
                iconView.layoutParams = iconView.layoutParams
                valueView.setTextColor(adapter.darkTextColor)
                dayView.setTextColor(adapter.darkTextColor)
            } else if (adapter.continueSignInDays == 6 && adapter.hasSignInToday) {
                // The day-7 cell gets the highlighted background only when the streak is 6 and
                // today's sign-in is already done. With a streak of 6 and no sign-in today, the
                // fallback branch is used.
                rootView.background = adapter.redCircleBackground
                maskView.setInvisible()
                hasSignInView.setInvisible()
                valueView.makeVisible()
                iconView.layoutParams.apply {
                    width = 28.dpToPxInt()
                    height = width
                }.also {
                    (it as? FrameLayout.LayoutParams)?.gravity = Gravity.CENTER
                }
                iconView.layoutParams = iconView.layoutParams
                valueView.setTextColor(adapter.whiteTextColor)
                dayView.setTextColor(adapter.whiteTextColor)
            } else {
                // Fallback for any other streak, such as 0 to 5, or 6 without today's sign-in: the
                // value text is removed from layout, and the larger 38dp icon sits at the top
                // centre.
                rootView.background = adapter.whiteCircleBackground
                maskView.setInvisible()
                hasSignInView.setInvisible()
                valueView.setTextColor(adapter.darkTextColor)
                dayView.setTextColor(adapter.darkTextColor)
                valueView.setGone()
                iconView.layoutParams.apply {
                    width = 38.dpToPxInt()
                    height = width
                }.also {
                    (it as? FrameLayout.LayoutParams)?.gravity = Gravity.TOP or Gravity.CENTER
                }
                // Set back again so the 38dp size and the top-centre gravity are laid out, undoing
                // the 28dp centred state left by an earlier bind.
                iconView.layoutParams = iconView.layoutParams
            }
        }
    }
}
