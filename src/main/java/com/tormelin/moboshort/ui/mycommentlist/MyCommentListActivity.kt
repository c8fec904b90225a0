/*
 * Shows a paged list of comment and reply entries with running totals of submitted comments and
 * likes, and lets the user delete or like an entry or open it in the player. Clicks call
 * MyCommentListViewModel, and its results come back through four LiveData observers registered in
 * onCreate, one each for pages, deletes, likes and playback checks. isFirstPage and pageIndex hold
 * the paging state: loadFirstPage resets them, updateCommentList advances them after each page
 * that arrives, and the load-more footer calls loadNextPage for the next one. summaryEntity keeps
 * the latest totals, and delete and like results change those totals in place without reloading.
 * onCreate runs initView before observeViewModel and loadFirstPage, so every lateinit view is set
 * before any result can arrive.
 */
package com.tormelin.moboshort.ui.mycommentlist

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.updatePadding
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter4.BaseQuickAdapter
import com.chad.library.adapter4.QuickAdapterHelper
import com.chad.library.adapter4.loadState.LoadState
import com.chad.library.adapter4.loadState.trailing.TrailingLoadStateAdapter
import com.tormelin.component.systembar.getBottomSafeInsets
import com.tormelin.component.systembar.doOnApplyWindowInsets
import com.tormelin.component.systembar.removeOnApplyWindowInsetsListener
import com.tormelin.component.systembar.getTopSafeInsets
import com.tormelin.moboshort.R
import com.tormelin.moboshort.SAEvent
import com.tormelin.moboshort.core.base.BaseBizActivity
import com.tormelin.moboshort.core.base.ViewResult
import com.tormelin.moboshort.core.biz.SensorsDataHelper
import com.tormelin.moboshort.core.ui.getParentViewGroup
import com.tormelin.moboshort.core.util.ToastUtil
import com.tormelin.moboshort.core.util.dpToPxInt
import com.tormelin.moboshort.core.widget.swiperefreshloading.SwipeRefreshLayout
import com.tormelin.moboshort.model.CommentAdapterClickItem
import com.tormelin.moboshort.model.CommentDataEntity
import com.tormelin.moboshort.model.CommentSummaryDataEntity
import com.tormelin.moboshort.model.CommentSummaryEntity
import com.tormelin.moboshort.model.SeriesCommentType
import com.tormelin.moboshort.model.SeriesEntity
import com.tormelin.moboshort.reloadTrailingLoadState
import com.tormelin.moboshort.repository.AppBizDataManager
import com.tormelin.moboshort.setLightSystemBar
import com.tormelin.moboshort.showLoadMoreIdle
import com.tormelin.moboshort.showNoMoreDataIdle
import com.tormelin.moboshort.trackItemClick
import com.tormelin.moboshort.trackItemExposure
import com.tormelin.moboshort.ui.common.CommonRVLoadMoreAdapter
import com.tormelin.moboshort.ui.play.PlayVideoActivity
import com.tormelin.moboshort.ui.play.comment.SeriesCommentDeleteConfirmDialog
import com.tormelin.moboshort.ui.widget.recyclerview.addSpaceItemDecoration
import com.tormelin.moboshort.util.AppBizUtil
import com.tormelin.moboshort.util.RecyclerViewExposureHelper
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper

class MyCommentListActivity : BaseBizActivity(), View.OnClickListener {

    companion object {

        /**
         * A null context returns without doing anything, and no extras are passed, so the screen
         * always opens on the first page.
         */
        fun start(context: Context?) {
            context ?: return
            val intent = Intent(context, MyCommentListActivity::class.java)
            context.startActivity(intent)
        }

    }

    /**
     * getViewModel is not called until viewModel is first read, which happens in observeViewModel
     * during onCreate.
     */
    private val viewModelLazy =
        lazy {
            createViewModel(this)
        }

    private fun createViewModel(activity: MyCommentListActivity): MyCommentListViewModel {
        return activity.getViewModel(MyCommentListViewModel::class.java)
    }

    private val viewModel: MyCommentListViewModel
        get() = viewModelLazy.value

    private val adapterLazy =
        lazy {
            createAdapter()
        }

    private fun createAdapter(): MyCommentListAdapter {
        return MyCommentListAdapter()
    }

    private val adapter: MyCommentListAdapter
        get() = adapterLazy.value


    /**
     * Replaced whole by each successful page result; deletes and likes then adjust its submitTotal
     * and likeTotal until the next page arrives.
     */
    private var summaryEntity: CommentSummaryEntity = CommentSummaryEntity()

    private lateinit var adapterHelper: QuickAdapterHelper

    private lateinit var emptyView: View

    private lateinit var rootView: View
    private lateinit var backBtn: View

    private lateinit var refreshLayout: SwipeRefreshLayout
    private lateinit var commentsCountView: TextView
    private lateinit var likesCountView: TextView
    private lateinit var recyclerView: RecyclerView
    /**
     * isFirstPage makes updateCommentList replace the list rather than append to it. pageIndex
     * counts the pages already applied, so each request asks for pageIndex + 1, and the first
     * request is page 1.
     */
    private var isFirstPage = true
    private var pageIndex: Int = 0

    private fun observeViewModel() {
        viewModel.getSummaryResult().observe(this) { onListResult(this, it) }
        viewModel.getDeleteResult().observe(this) { onDeleteResult(this, it) }
        viewModel.getLikeResult().observe(this) { onLikeResult(this, it) }
        viewModel.getSeriesExistResult().observe(this) { onPlayResult(this, it) }
    }

    /**
     * The spinner stops on every result, including errors. Failed or empty results leave the list
     * and totals as they were; a failure also ends the footer's loading.
     */
    private fun onListResult(activity: MyCommentListActivity, result: ViewResult<CommentSummaryEntity>) {
        activity.refreshLayout.setRefreshing(false)
        if (result is ViewResult.Success) {
            val data = result.data
            if (data != null) {
                activity.summaryEntity = data
                activity.updateSubmitTotal()
                activity.updateLikeTotal()
                activity.updateCommentList()
            }
        } else if (result is ViewResult.Error) {
            // With the footer in LoadState.Error, its retry calls loadNextPage with pageIndex
            // unchanged, so the same page is requested again.
            activity.adapterHelper.trailingLoadState = LoadState.Error(Exception(result.message))
        }
    }

    private fun onDeleteResult(activity: MyCommentListActivity, result: ViewResult<CommentAdapterClickItem>) {
        if (result is ViewResult.Success) {
            val data = result.data
            if (data != null) {
                // The position was captured when the row was clicked. The bounds check skips the
                // removal if the list no longer holds that index, but the total is still
                // decremented.
                val size = activity.adapter.items.size
                if (size > 0) {
                    val position = data.position
                    if (position >= 0 && position < size) {
                        activity.adapter.removeAt(data.position)
                    }
                }
                activity.updateSubmitTotal(true)
            }
            ToastUtil.showToast(R.string.comment_delete_success)
            // Deleting the last row switches the adapter to the empty view. The toast shows for
            // every Success, even one with null data.
            if (activity.adapter.items.isEmpty()) {
                activity.adapter.stateView = activity.emptyView
            }
        } else if (result is ViewResult.Error) {
            result.message?.let { ToastUtil.showToast(it) }
        }
    }

    private fun onLikeResult(activity: MyCommentListActivity, result: ViewResult<CommentAdapterClickItem>) {
        // Loading results and Success results with null data change nothing.
        val data = (result as? ViewResult.Success)?.data
        if (data != null) {
            // getItem gives null for a position outside the list, so the method ends there and no
            // count is touched.
            val item = activity.adapter.getItem(data.position) ?: return
            // For a type 2 entry the like belongs to its first reply. For example, a reply with
            // like false and likeCount 3 becomes like true and likeCount 4, and likeTotal goes up
            // by one.
            if (item.type == 2) {
                // 回复
                val replyList = item.replyList
                if (!replyList.isNullOrEmpty()) {
                    val reply = replyList[0]
                    reply.like = !reply.like
                    if (reply.like) {
                        reply.likeCount++
                    } else {
                        reply.likeCount--
                    }
                    activity.updateLikeTotal(reply.like)
                }
            } else {
                // 评论
                item.like = !item.like
                if (item.like) {
                    item.likeCount++
                } else {
                    item.likeCount--
                }
                activity.updateLikeTotal(item.like)
            }
            val size = activity.adapter.items.size
            if (size > 0) {
                val position = data.position
                if (position >= 0 && position < size) {
                    // Notifies the row with a payload instead of a plain change, using the same
                    // bounds check as the delete path.
                    activity.adapter.notifyItemChanged(data.position, SeriesCommentType.COMMENT_OR_REPLY_LIKE)
                }
            }
        } else if (result is ViewResult.Error) {
            result.message?.let { ToastUtil.showToast(it) }
        }
    }

    private fun onPlayResult(activity: MyCommentListActivity, result: ViewResult<CommentAdapterClickItem>) {
        when (result) {
            is ViewResult.Loading -> {
            }

            is ViewResult.Success -> {
                // The entry is looked up again by the position carried in the result, so it is
                // skipped if that row is gone.
                val data = result.data ?: return
                val item = activity.adapter.getItem(data.position) ?: return
                // Copies the entry's fields into a CommentDataEntity and stores it in
                // AppBizDataManager.pendingComment before PlayVideoActivity starts on the entry's
                // series and episode. replyList is assigned by reference, so both objects point to
                // the same list.
                val entity = CommentDataEntity()
                entity.id = item.id
                entity.accountId = item.accountId
                entity.avatar = item.avatar
                entity.accountName = item.accountName
                entity.likeCount = item.likeCount
                entity.likeCountStr = item.likeCountStr
                entity.replyCount = item.replyCount
                entity.content = item.content
                entity.seriesId = item.seriesId
                entity.episId = item.episId
                entity.createTime = item.createTime
                entity.createTimestamp = item.createTimestamp
                entity.me = item.me
                entity.like = item.like
                entity.replyList = item.replyList
                AppBizDataManager.pendingComment = entity
                PlayVideoActivity.startPlayVideo(activity, item.seriesId, startPlayEpisId = item.episId)
            }

            is ViewResult.Error -> {
                result.message?.let { ToastUtil.showToast(it) }
            }
        }
    }

    private fun initView() {
        systemBar.setLightSystemBar()
        rootView = findViewById(R.id.rootView)
        backBtn = findViewById<View>(R.id.backBtn)
        commentsCountView = findViewById<TextView>(R.id.commentsAllCountView)
        likesCountView = findViewById<TextView>(R.id.likesAllCountView)
        backBtn.setOnClickListener(this)

        // Sets the top and bottom padding to the safe insets and ignores the initial padding and
        // margin, so the padding is replaced, not added to. onDestroy removes this listener.
        rootView.doOnApplyWindowInsets { windowInsets, initialPadding, initialMargin ->
            val insetsTop = windowInsets.getTopSafeInsets().top
            val insetsBottom = windowInsets.getBottomSafeInsets().bottom
            rootView.updatePadding(
                top = insetsTop,
                bottom = insetsBottom
            )

        }

        // Both callbacks request pageIndex + 1. pageIndex only advances when a page is applied, so
        // a retry asks again for the page that failed.
        val loadMoreAdapter = CommonRVLoadMoreAdapter(false)
        loadMoreAdapter.setOnLoadMoreListener(object :
            TrailingLoadStateAdapter.OnTrailingListener {
            override fun onLoad() {
                loadNextPage()
            }

            override fun onFailRetry() {
                loadNextPage()
            }
        })


        adapter.apply {
            // This must be enabled for the emptyView assigned to stateView to appear when the list
            // is empty.
            isStateViewEnable = true
            setOnItemClickListener { adapter, view, position ->
                onItemClick(this@MyCommentListActivity, adapter, view, position)
            }

            // The comment icon follows the same path as tapping the row: an existence check, then
            // playback through onPlayResult.
            addOnItemChildClickListener(R.id.commentCountImageView) { adapter, view, position ->
                onCommentClick(this@MyCommentListActivity, adapter, view, position)
            }
            addOnItemChildClickListener(R.id.commentDeleteImageView) { adapter, view, position ->
                onDeleteClick(this@MyCommentListActivity, adapter, view, position)
            }
            addOnItemChildClickListener(R.id.likeCountImageView) { adapter, view, position ->
                onLikeClick(this@MyCommentListActivity, adapter, view, position)
            }
        }
        // The helper wraps the adapter together with the load-more footer. The RecyclerView is
        // given adapterHelper.adapter, not adapter, so the footer appears below the rows.
        adapterHelper = QuickAdapterHelper.Builder(adapter)
            .setTrailingLoadStateAdapter(loadMoreAdapter)
            .build()

        recyclerView = findViewById<RecyclerView>(R.id.commentRecycleView).apply {
            this.addSpaceItemDecoration(16.dpToPxInt(), 1)
            layoutManager = LinearLayoutManager(this@MyCommentListActivity, RecyclerView.VERTICAL, false)
            adapter = adapterHelper.adapter
            itemAnimator = null
            // The helper reports positions that become visible, and reportExposure maps them back
            // to adapter items.
            RecyclerViewExposureHelper(
                this,
                1,
                object : RecyclerViewExposureHelper.OnExposureListener {
                    override fun onExposure(exposurePositionList: ArrayList<Int>) {
                        onExposure(this@MyCommentListActivity, exposurePositionList)
                    }
                },
                this@MyCommentListActivity
            )
        }

        // Inflated with the parent only so it gets the right layout params, and it is not
        // attached. It appears only while it is set as adapter.stateView.
        emptyView = layoutInflater.inflate(
            R.layout.common_empty_view,
            recyclerView.getParentViewGroup(),
            false
        )
        emptyView.findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.ic_my_comment_page_no_comments)
        emptyView.findViewById<TextView>(R.id.contentView).text = resources.getString(R.string.comment_mine_none)

        refreshLayout = findViewById(R.id.refreshLayout)
        // The spinner starts at once because onCreate calls loadFirstPage right away; onListResult
        // stops it when any result arrives.
        refreshLayout.setRefreshing(true)
        refreshLayout.setOnRefreshListener {
            startRefresh(this@MyCommentListActivity)
        }
    }

    private fun onExposure(
        activity: MyCommentListActivity,
        it: ArrayList<Int>
    ) {
        activity.reportExposure(it)
    }

    private fun onDeleteClick(
        activity: MyCommentListActivity,
        adapter: BaseQuickAdapter<CommentSummaryDataEntity, *>,
        view: View,
        position: Int
    ) {
        // For a type 2 entry the first reply's id is deleted. An entry with no id, or a reply
        // entry with an empty list, opens no dialog. The position stored in
        // CommentAdapterClickItem lets onDeleteResult remove the right row.
        adapter.getItem(position)?.run {
            val data = CommentAdapterClickItem(position)
            val commentOrReplyId = if (type == 2) {
                // 回复
                replyList?.takeIf { it.isNotEmpty() }?.get(0)?.id
            } else {
                // 评论
                id
            }
            commentOrReplyId ?: return
            SeriesCommentDeleteConfirmDialog.newInstance(commentOrReplyId, true).run {
                setListener(object : SeriesCommentDeleteConfirmDialog.OnCommentListener {
                    override fun onConfirm(commentOrReplyId: Long) {
                        activity.viewModel
                            .deleteComment(data, commentOrReplyId)
                    }

                })
                show(activity.supportFragmentManager, "SeriesCommentDeleteConfirmDialog")
            }
        }
    }

    private fun onCommentClick(
        activity: MyCommentListActivity,
        adapter: BaseQuickAdapter<CommentSummaryDataEntity, *>,
        view: View,
        position: Int
    ) {
        adapter.getItem(position)?.run {
            val data = CommentAdapterClickItem(position)
            // Uses the same existence check as a tap on the row; the player opens only after
            // onPlayResult receives Success.
            activity.viewModel.checkCommentOrSeriesExist(data, seriesId, episId, id)

            SensorsDataHelper.trackItemClick(
                SeriesEntity(seriesId = seriesId),
                SAEvent.myCommentPage(),
                SAEvent.myCommentSection()
            )
        }
    }

    private fun onLikeClick(
        activity: MyCommentListActivity,
        adapter: BaseQuickAdapter<CommentSummaryDataEntity, *>,
        view: View,
        position: Int
    ) {
        // Sends the opposite of the current like state. Local state changes only in onLikeResult
        // after Success, so a failed request leaves the counts as they were.
        adapter.getItem(position)?.run {
            val data = CommentAdapterClickItem(position)
            if (type == 2) {
                // Only the first reply is shown for a reply entry
                val replyOfComment =
                    replyList?.takeIf { it.isNotEmpty() }?.get(0)
                replyOfComment ?: return
                activity.viewModel.likeCommentOrReply(
                    data,
                    !replyOfComment.like,
                    replyId = replyOfComment.id
                )
            } else {
                // A comment passes its own id as the third argument, while a reply passes replyId
                // by name.
                activity.viewModel.likeCommentOrReply(data, !like, id)
            }
        }
    }

    private fun onItemClick(
        activity: MyCommentListActivity,
        adapter: BaseQuickAdapter<CommentSummaryDataEntity, *>,
        view: View,
        position: Int
    ) {
        adapter.getItem(position)?.run {
            val data = CommentAdapterClickItem(position)
            activity.viewModel.checkCommentOrSeriesExist(data, seriesId, episId, id)

            SensorsDataHelper.trackItemClick(
                SeriesEntity(seriesId = seriesId),
                SAEvent.myCommentPage(),
                SAEvent.myCommentSection()
            )
        }
    }

    /**
     * With isDec, the total drops before it is shown. For example, a submitTotal of 5 is displayed
     * through formatCount as 4.
     */
    fun updateSubmitTotal(isDec: Boolean = false) {
        if (isDec) {
            summaryEntity.submitTotal--
        }
        commentsCountView.text = AppBizUtil.formatCount(summaryEntity.submitTotal)
    }

    /**
     * null only redraws the text, true adds one and false subtracts one.
     */
    fun updateLikeTotal(isInc: Boolean? = null) {
        isInc?.run {
            if (this) {
                summaryEntity.likeTotal++
            } else {
                summaryEntity.likeTotal--
            }
        }
        likesCountView.text = AppBizUtil.formatCount(summaryEntity.likeTotal)
    }

    /**
     * onListResult calls this only when the data is non-null. pageIndex advances even for an empty
     * page. An empty adapter shows the empty view. A page with rows leaves the footer idle so more
     * can load. An empty later page shows the no-more-data footer; for example, a third page that
     * comes back empty below 40 rows ends paging.
     */
    fun updateCommentList() {
        val commentList = summaryEntity.commentSummaryPagesEntity.commentList
        if (isFirstPage) {
            adapter.submitList(commentList)
        } else {
            adapter.addAll(commentList)
        }
        isFirstPage = false
        pageIndex += 1
        if (adapter.items.isEmpty()) {
            adapter.stateView = emptyView
        } else if (!commentList.isNullOrEmpty()) {
            adapterHelper.showLoadMoreIdle()
        } else {
            adapterHelper.showNoMoreDataIdle()
        }
        adapterHelper.reloadTrailingLoadState()
    }

    /**
     * Called by pull-to-refresh. It shows the spinner and then resets paging through
     * loadFirstPage.
     */
    fun startRefresh(activity: MyCommentListActivity) {
        activity.refreshLayout.setRefreshing(true)
        activity.loadFirstPage()
    }

    private fun loadNextPage() {
        viewModel.loadCommentSummary(pageIndex + 1)
    }

    /**
     * Setting isFirstPage again makes the next result replace the list instead of appending to it,
     * and resetting pageIndex to 0 means page 1 is requested.
     */
    fun loadFirstPage() {
        pageIndex = 0
        isFirstPage = true
        viewModel.loadCommentSummary(pageIndex + 1)
    }

    /**
     * Positions that no longer map to an item are skipped. Each remaining item sends one exposure
     * event carrying its series id and follow state.
     */
    fun reportExposure(ids: ArrayList<Int>) {
        for (position in ids) {
            val itemData = adapter.getItem(position)
            itemData ?: continue
            SensorsDataHelper.trackItemExposure(
                SeriesEntity(seriesId = itemData.seriesId, isFollow = itemData.isFollow),
                SAEvent.myCommentPage(),
                SAEvent.myCommentSection()
            )
        }
    }

    /**
     * The click is reported to tracking after it is handled, for any view, including the back
     * button.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.backBtn -> {
                finish()
            }
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }

    /**
     * initView must run first because the observers and the first load use the views it assigns.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_comment_list)
        initView()

        observeViewModel()

        loadFirstPage()
    }

    /**
     * Removes the insets listener that initView added to rootView.
     */
    override fun onDestroy() {
        super.onDestroy()
        rootView.removeOnApplyWindowInsetsListener()
    }
}
