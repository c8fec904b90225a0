/*
 * A column of playback actions: a follow button over the series cover, a like button with its
 * count, comment and share entries, and a welfare guide entry. The init block inflates the layout,
 * looks up the child views and wires each click to a handler that calls the Listener and then
 * reports the click to Sensors analytics. Callers fill it through bindSeries, setEpisDetailEntity
 * and setWelfareGuideView. Follow state lives in series and is written by animateFollow. The like
 * count lives as a string in episDetail and is edited in place by the like callbacks.
 */
package com.tormelin.moboshort.ui.play.widget

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.setGone
import com.tormelin.moboshort.loadImage
import com.tormelin.moboshort.model.EpisDetailEntity
import com.tormelin.moboshort.model.SeriesEntity
import com.tormelin.moboshort.model.WelfareGuideEntity
import com.tormelin.moboshort.ui.widget.likebotton.LikeButton
import com.tormelin.moboshort.ui.widget.likebotton.OnLikeListener
import com.tormelin.moboshort.util.AppBizUtil
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented

class MenuList @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /**
     * Read by handleFollowClick to work out the toggled state and written by animateFollow; while
     * null, follow clicks are only tracked and reach no listener.
     */
    var series: SeriesEntity? = null

    /**
     * Set by setEpisDetailEntity; the like callbacks do nothing while it is null.
     */
    var episDetail: EpisDetailEntity? = null

    /**
     * Receives every user action; after clearListener the views still update but nothing is
     * forwarded.
     */
    var listener: Listener? = null

    lateinit var seriesGroup: FrameLayout
    lateinit var seriesCoverView: ImageView
    lateinit var addSeriesButton: ImageView
    lateinit var likeTextView: TextView
    lateinit var likeView: LikeButton
    lateinit var commentTextView: TextView
    lateinit var commentViewGroup: ViewGroup
    lateinit var shareView: TextView
    lateinit var commentGuideViewGroup: ViewGroup

    lateinit var welfareGuideView: ViewGroup
    lateinit var welfareGuideTitleView: TextView
    lateinit var welfareGuideSubTitleView: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.menu_list_layout, this)
        seriesGroup = findViewById(R.id.seriesGroup)
        seriesGroup.setOnClickListener { handleFollowClick(it) }
        seriesCoverView = findViewById(R.id.seriesCoverView)
        addSeriesButton = findViewById(R.id.addSeriesBtn)
        likeTextView = findViewById(R.id.likeTextView)
        likeView = findViewById(R.id.likeView)
        likeView.setOnLikeListener(object : OnLikeListener {
            override fun onLikeSelected(likeButton: LikeButton) {
                // With no episode bound, the toggle changes no count and sends no onLike.
                episDetail ?: return
                likeView.isLiked = true
                episDetail?.let {
                    // The count is only changed when the string parses as an Int, e.g. "12"
                    // becomes "13"; a string with non-digit characters is left as is.
                    it.viewAndLikeCount.toIntOrNull()?.let { count ->
                        it.viewAndLikeCount = "${count + 1}"
                        likeTextView.text = it.viewAndLikeCount
                    }
                    // Sits outside the parse block, so the listener is told even when the count
                    // could not be updated.
                    listener?.onLike(it.episId, true)
                }
            }

            override fun onLikeCancelled(likeButton: LikeButton) {
                episDetail ?: return
                likeView.isLiked = false
                episDetail?.let {
                    // Mirrors the selected case, e.g. "13" becomes "12".
                    it.viewAndLikeCount.toIntOrNull()?.let { count ->
                        it.viewAndLikeCount = "${count - 1}"
                        likeTextView.text = it.viewAndLikeCount
                    }
                    listener?.onLike(it.episId, false)
                }
            }
        })
        commentTextView = findViewById(R.id.commentTextView)
        commentViewGroup = findViewById(R.id.commentViewGroup)
        commentViewGroup.setOnClickListener { handleCommentClick(it) }
        shareView = findViewById(R.id.shareView)
        shareView.setOnClickListener { handleShareClick(it) }
        commentGuideViewGroup = findViewById(R.id.commentGuideViewGroup)

        welfareGuideView = findViewById(R.id.welfareGuideView)
        welfareGuideView.setOnClickListener { handleWelfareGuideClick(it) }
        welfareGuideTitleView = findViewById(R.id.welfareGuideTitleView)
        welfareGuideSubTitleView = findViewById(R.id.welfareGuideSubTitleView)

        // With no attrs both reads return the default 0, so share and comment stay visible.
        val ta = context.obtainStyledAttributes(attrs, R.styleable.MenuList)
        // Attribute index 1: share button style (0 visible, 1 invisible, other gone)
        when (ta.getInt(1, 0)) {
            0 -> {
                shareView.visibility = VISIBLE
            }
            1 -> {
                shareView.visibility = INVISIBLE
            }
            else -> {
                shareView.visibility = GONE
            }
        }
        // Attribute index 0: comment button style (0 visible, 1 invisible, other gone)
        when (ta.getInt(0, 0)) {
            0 -> {
                commentViewGroup.visibility = VISIBLE
            }
            1 -> {
                commentViewGroup.visibility = INVISIBLE
            }
            else -> {
                commentViewGroup.visibility = GONE
            }
        }
        // Recycled only after both attribute reads, since the array must not be used after this.
        ta.recycle()
    }

    @SensorsDataInstrumented
    private fun handleWelfareGuideClick(view: View?) {
        listener?.onWelfareGuideClick()
        // Tracking runs after the listener call and also when no listener is set.
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    @SensorsDataInstrumented
    private fun handleCommentClick(view: View?) {
        listener?.onCommentClick()
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    @SensorsDataInstrumented
    private fun handleShareClick(view: View?) {
        listener?.onShareClick()
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    @SensorsDataInstrumented
    private fun handleFollowClick(view: View?) {
        // Sends the opposite of the current state; the view only changes when animateFollow is
        // later called with the result.
        series?.let {
            listener?.onFollow(!it.isFollow)
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    /**
     * Shrinks the add button to scale 0 over 200 ms, then grows it back over 200 ms, 400 ms in
     * all. The icon is swapped while the button is at scale 0.
     */
    fun animateFollow(isFollow: Boolean) {
        val scaleXHide = ObjectAnimator.ofFloat(addSeriesButton, "scaleX", 1f, 0f)
        val scaleYHide = ObjectAnimator.ofFloat(addSeriesButton, "scaleY", 1f, 0f)

        val scaleXShow = ObjectAnimator.ofFloat(addSeriesButton, "scaleX", 0f, 1f)
        val scaleYShow = ObjectAnimator.ofFloat(addSeriesButton, "scaleY", 0f, 1f)

        val hideSet = AnimatorSet()
        hideSet.duration = 200
        hideSet.playTogether(scaleXHide, scaleYHide)

        val showSet = AnimatorSet()
        showSet.duration = 200
        showSet.playTogether(scaleXShow, scaleYShow)

        // Swapping at the start of the show phase means the old icon is never seen at full size
        // with the new state.
        showSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                addSeriesButton.setImageResource(
                    if (isFollow) {
                        R.drawable.ic_play_menu_added
                    } else {
                        R.drawable.ic_play_menu_add
                    }
                )
            }

            override fun onAnimationEnd(animation: Animator) {}
            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })

        val animatorSet = AnimatorSet()
        animatorSet.playSequentially(hideSet, showSet)
        animatorSet.start()

        // Written at once, not when the animation ends, so a follow click during the animation
        // toggles from the new state.
        series?.isFollow = isFollow
    }

    fun showCommentGuide() {
        commentGuideViewGroup.makeVisible()
    }

    /**
     * Always runs animateFollow, so even the first bind shows the icon through a shrink-and-grow.
     */
    fun bindSeries(series: SeriesEntity, listener: Listener) {
        this.series = series
        this.listener = listener
        seriesCoverView.loadImage(series.coverUrl)
        animateFollow(series.isFollow)
    }

    fun clearListener() {
        this.listener = null
    }

    fun hideCommentGuide() {
        commentGuideViewGroup.setGone()
    }

    /**
     * The like count is shown as the raw string. A comment count of 0 or less shows the plain
     * comment label, and a larger one is formatted by AppBizUtil.formatCount.
     */
    fun setEpisDetailEntity(episDetailEntity: EpisDetailEntity) {
        this.episDetail = episDetailEntity
        likeView.isLiked = episDetailEntity.isLike
        likeTextView.text = episDetailEntity.viewAndLikeCount
        commentTextView.text = if (episDetailEntity.commentCount <= 0) {
            resources.getString(R.string.comment)
        } else {
            AppBizUtil.formatCount(episDetailEntity.commentCount)
        }
    }

    /**
     * A null guide or one whose status is false hides the entry; otherwise both texts are filled
     * from the entity.
     */
    fun setWelfareGuideView(welfareGuideEntity: WelfareGuideEntity?) {
        if (welfareGuideEntity == null || !welfareGuideEntity.status) {
            welfareGuideView.setGone()
        } else {
            welfareGuideView.makeVisible()
            welfareGuideTitleView.text = welfareGuideEntity.bonusNumStr
            welfareGuideSubTitleView.text = welfareGuideEntity.dailyBonusButtonStr
        }
    }

    /**
     * Callbacks for the actions above. onFollow gets the requested state, not the current one, and
     * onLike gets the episode id with the new liked state.
     */
    interface Listener {
        fun onFollow(isFollow: Boolean)

        fun onCommentClick()
        fun onShareClick()
        fun onLike(episId: Long, isLike: Boolean)
        fun onWelfareGuideClick()
    }

}
