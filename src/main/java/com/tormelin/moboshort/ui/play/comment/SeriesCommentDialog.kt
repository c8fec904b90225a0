/*
 * Shows a bottom-sheet dialog of comments and replies for one series episode, where the user can
 * page through, post, reply to, like, report and delete comments. Each user action goes to the
 * activity-scoped PlayVideoViewModel, and the dialog then applies the LiveData results to the
 * adapter's items in place. Positions are carried with each request as a CommentAdapterClickItem,
 * so each result can find the row it belongs to. selectedComment, selectedReply and clickItem
 * together decide where the next submitted text goes, and they are cleared after each send result.
 * The host must call setListener and build the dialog through newInstance before showing it.
 */
package com.tormelin.moboshort.ui.play.comment

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter4.QuickAdapterHelper
import com.chad.library.adapter4.loadState.LoadState
import com.chad.library.adapter4.loadState.trailing.TrailingLoadStateAdapter
import com.tormelin.component.architecture.BaseDialogFragment
import com.tormelin.component.systembar.doOnApplyWindowInsets
import com.tormelin.component.systembar.getBottomSafeInsets
import com.tormelin.component.systembar.removeOnApplyWindowInsetsListener
import com.tormelin.moboshort.R
import com.tormelin.moboshort.hideLoadMoreFooter
import com.tormelin.moboshort.showLoadMoreIdle
import com.tormelin.moboshort.showNoMoreDataIdle
import com.tormelin.moboshort.core.base.ViewResult
import com.tormelin.moboshort.core.ui.getParentViewGroup
import com.tormelin.moboshort.core.util.DisplayUtil
import com.tormelin.moboshort.core.util.ToastUtil
import com.tormelin.moboshort.core.util.setGone
import com.tormelin.moboshort.core.util.setInvisible
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.widget.swiperefreshloading.SwipeRefreshLayout
import com.tormelin.moboshort.model.CommentAdapterClickItem
import com.tormelin.moboshort.model.CommentAdapterPayload
import com.tormelin.moboshort.model.CommentDataEntity
import com.tormelin.moboshort.model.CommentReplyDataEntity
import com.tormelin.moboshort.model.CommentReplyPagesEntity
import com.tormelin.moboshort.model.SeriesCommentEntity
import com.tormelin.moboshort.model.SeriesCommentType
import com.tormelin.moboshort.ui.play.PlayVideoViewModel
import com.tormelin.moboshort.ui.widget.SimpleLoadingView
import com.tormelin.moboshort.util.AppBizUtil
import com.google.android.material.bottomsheet.BottomSheetBehavior

class SeriesCommentDialog : BaseDialogFragment(), View.OnClickListener {
    /**
     * Scoped to the activity, so the player screen and this dialog read and write the same comment
     * state, including the pinned comment.
     */
    private val viewModel: PlayVideoViewModel by lazy { getActivityViewModel(PlayVideoViewModel::class.java) }
    /**
     * Tracks only the size button's toggle; drag gestures that change the sheet state do not
     * update it.
     */
    private var isExpanded = false
    /**
     * When true, the next comment-list result replaces the adapter list instead of being appended
     * to it.
     */
    private var isRefreshing = false
    /**
     * Number of comment pages loaded so far; the next request asks for currentPage + 1.
     */
    private var currentPage = 0
    private lateinit var commentAdapter: SeriesCommentAdapter
    private lateinit var loadMoreAdapter: SeriesCommentRVLoadMoreAdapter
    private lateinit var adapterHelper: QuickAdapterHelper
    private lateinit var emptyView: View
    private lateinit var loadingView: SimpleLoadingView
    private lateinit var bottomSheetLayout: ConstraintLayout
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<ViewGroup>
    private lateinit var commentRecyclerView: RecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var submitView: ImageView
    private lateinit var featherView: ImageView
    private lateinit var preInputView: TextView
    private lateinit var switchSizeView: ImageView
    private lateinit var commentCountView: TextView
    /**
     * selectedComment and selectedReply pick where submitComment sends text: both set means a
     * reply to a reply, only the comment set means a reply to the comment, neither set means a new
     * top-level comment.
     */
    private var selectedComment: CommentDataEntity? = null
    private var selectedReply: CommentReplyDataEntity? = null
    private var listener: OnDialogListener? = null
    /**
     * Comment passed in by newInstance; it is pinned in the view model when the view is created.
     */
    private var targetComment: CommentDataEntity? = null
    /**
     * Adapter position of the tapped row, passed along with reply requests so the send result can
     * find the comment to update.
     */
    private var clickItem: CommentAdapterClickItem? = null
    private lateinit var insetsView: View
    private var seriesId = 0L
    private var episodeId = 0L

    override fun getLayoutResId(): Int {
        return R.layout.dialog_play_page_series_comment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FullScreenDialogWithImmersive)
    }

    override fun onDestroy() {
        // Clears the pin when the fragment is destroyed, so a later dialog does not inherit it.
        viewModel.setPinnedComment(null)
        super.onDestroy()
    }

    override fun onDestroyView() {
        // insetsView holds the root view captured in onViewCreated, so the listener that was
        // registered is the one removed.
        insetsView.removeOnApplyWindowInsetsListener()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        insetsView = view
        // Pads the root view's bottom by the bottom safe inset so the input bar stays above the
        // navigation bar.
        view.doOnApplyWindowInsets { insets, _, _ ->
            val bottom = insets.getBottomSafeInsets().bottom
            view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, bottom)
        }

        commentCountView = view.findViewById<TextView>(R.id.commentCountView)
        switchSizeView = view.findViewById<ImageView>(R.id.switchSizeView)
        preInputView = view.findViewById<TextView>(R.id.commentPreInputView)
        featherView = view.findViewById<ImageView>(R.id.commentFeatherView)
        submitView = view.findViewById<ImageView>(R.id.commentOrReplySubmitView)
        swipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        loadingView = view.findViewById<SimpleLoadingView>(R.id.loadingView)
        commentRecyclerView = view.findViewById<RecyclerView>(R.id.commentRecyclerView)
        bottomSheetLayout = view.findViewById<ConstraintLayout>(R.id.constraintLayout)
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetLayout)
        // Inflated against the list's parent but not attached; it is set as the adapter's state
        // view whenever the list becomes empty.
        emptyView = layoutInflater.inflate(
            R.layout.common_empty_view, commentRecyclerView.getParentViewGroup(), false
        )
        emptyView.findViewById<ImageView>(R.id.imageView)
            .setImageResource(R.drawable.ic_play_comment_dialog_no_comments)
        emptyView.findViewById<TextView>(R.id.contentView).setText(R.string.comment_no_data)

        switchSizeView.setOnClickListener(this)
        preInputView.setOnClickListener(this)
        submitView.setOnClickListener(this)
        view.findViewById<View>(R.id.maskView).setOnClickListener(this@SeriesCommentDialog)
        bottomSheetBehavior.addBottomSheetCallback(object :
            BottomSheetBehavior.BottomSheetCallback() {
            // A drag that settles collapsed restores the 567dp height and allows collapsing again,
            // and a drag to hidden closes the dialog and tells the host it is no longer full
            // screen.
            override fun onStateChanged(
                bottomSheet: View,
                newState: Int
            ) {
                when (newState) {
                    BottomSheetBehavior.STATE_COLLAPSED -> {
                        applyCollapsedHeight()
                        this@SeriesCommentDialog.setSkipCollapsed2(false)
                    }

                    BottomSheetBehavior.STATE_HIDDEN -> {
                        listener?.onFullScreenChanged(false)
                        dismiss()
                    }
                }
            }

            override fun onSlide(
                bottomSheet: View,
                slideOffset: Float
            ) {
            }
        })

        loadMoreAdapter = SeriesCommentRVLoadMoreAdapter()
        // onFailRetry just calls onLoad, so a retry after an error asks again for the same next
        // page.
        loadMoreAdapter.setOnLoadMoreListener(object : TrailingLoadStateAdapter.OnTrailingListener {
            override fun onFailRetry() {
                onLoad()
            }

            override fun onLoad() {
                this@SeriesCommentDialog.loadNextPage()
            }

        })

        commentAdapter = SeriesCommentAdapter().apply {
            // Enables the adapter's state view, which is needed before emptyView can be shown
            // through stateView.
            isStateViewEnable = true
            // Tapping a row or its reply button both target that top-level comment and clear any
            // selected reply before opening the input dialog.
            setOnItemClickListener { _, _, position ->
                val comment = commentAdapter.getItem(position) ?: return@setOnItemClickListener
                selectedComment = comment
                selectedReply = null
                clickItem = CommentAdapterClickItem(position)
                showCommentInput()
            }
            addOnItemChildClickListener(R.id.replyView) { _, _, position ->
                val comment = commentAdapter.getItem(position) ?: return@addOnItemChildClickListener
                selectedComment = comment
                selectedReply = null
                clickItem = CommentAdapterClickItem(position)
                showCommentInput()
            }
            addOnItemChildClickListener(R.id.likeCountImageView) { _, _, position ->
                val comment = commentAdapter.getItem(position) ?: return@addOnItemChildClickListener
                val item = CommentAdapterClickItem(position)
                // Sends the opposite of the current like flag; the local flag and count change
                // only once onCommentLikeResult sees success.
                viewModel.likeCommentOrReply(
                    item,
                    !(comment.like),
                    commentId = comment.id
                )
            }
            addOnItemChildClickListener(R.id.disLikeOrDeleteView) { adapter, _, position ->
                val comment = adapter.getItem(position) ?: return@addOnItemChildClickListener
                val item = CommentAdapterClickItem(position)
                // Comments by others can only be reported; the user's own comment is deleted only
                // after the confirm dialog calls back.
                if (!comment.me) {
                    viewModel.reportComment(item, comment.id)
                    return@addOnItemChildClickListener
                }
                val fragmentActivity = activity ?: return@addOnItemChildClickListener
                val commentDialog = SeriesCommentDeleteConfirmDialog.newInstance(comment.id)
                commentDialog.setListener(object :
                    SeriesCommentDeleteConfirmDialog.OnCommentListener {
                    override fun onConfirm(commentId: Long) {
                        viewModel.deleteCommentOrReply(item, commentId)
                    }

                })
                commentDialog.show(
                    fragmentActivity.supportFragmentManager,
                    "SeriesCommentDeleteConfirmDialog"
                )
            }
            addOnItemChildClickListener(R.id.commentReplyListExpandedView) { adapter, _, position ->
                val comment = adapter.getItem(position) ?: return@addOnItemChildClickListener
                val item = CommentAdapterClickItem(position)
                // Asks for the page after the last reply page loaded; onReplyPageResult advances
                // currentReplyListPage once the page arrives.
                viewModel.loadReplyList(item, comment.id, comment.currentReplyListPage + 1)
            }
            addOnItemChildClickListener(R.id.commentContentExpandView) { adapter, _, position ->
                val comment = adapter.getItem(position) ?: return@addOnItemChildClickListener
                // Sets the expand flag on the item and rebinds the whole row so the full text
                // shows.
                comment.isReplyContentExpended = true
                commentAdapter.notifyItemChanged(position)
            }
            setOnCommentOrReplyListener(object : SeriesCommentAdapter.OnCommentOrReplyListener {
                override fun onDeleteOrReportReply(
                    position: Int,
                    secondPosition: Int,
                    commentReplyEntity: CommentReplyDataEntity
                ) {
                    // secondPosition is the reply's index inside the comment's replyList; the
                    // delete and like results use it to find the reply.
                    val item = CommentAdapterClickItem(position, secondPosition)

                    if (commentReplyEntity.me) {
                        val context = activity ?: return
                        val commentDialog = SeriesCommentDeleteConfirmDialog.newInstance(
                            commentReplyEntity.id
                        )
                        commentDialog.setListener(object :
                            SeriesCommentDeleteConfirmDialog.OnCommentListener {
                            override fun onConfirm(commentId: Long) {
                                viewModel.deleteCommentOrReply(item, commentId)
                            }

                        })
                        commentDialog.show(
                            context.supportFragmentManager,
                            "SeriesCommentDeleteConfirmDialog"
                        )
                    } else {
                        val comment =
                            commentAdapter.getItem(position) as? CommentDataEntity ?: return
                        // Reporting a reply needs the parent comment's id as well as the reply id.
                        viewModel.reportReply(item, comment.id, commentReplyEntity.id)
                    }
                }

                override fun onReplyLike(
                    position: Int,
                    secondPosition: Int,
                    commentReplyEntity: CommentReplyDataEntity
                ) {
                    val item = CommentAdapterClickItem(position, secondPosition)

                    viewModel.likeCommentOrReply(
                        item,
                        !(commentReplyEntity.like),
                        replyId = commentReplyEntity.id
                    )
                }

                override fun onReply(
                    position: Int,
                    secondPosition: Int,
                    commentReplyEntity: CommentReplyDataEntity
                ) {
                    // Replying to a reply keeps both the parent comment and the reply, which sends
                    // submitComment down the reply-to-reply path.
                    clickItem = CommentAdapterClickItem(position, secondPosition)
                    selectedComment = commentAdapter.getItem(position) as? CommentDataEntity
                    selectedReply = commentReplyEntity
                    showCommentInput()
                }
            })
        }
        // Wraps the comment adapter with the trailing load-more footer; the RecyclerView gets the
        // combined adapter from the helper.
        adapterHelper = QuickAdapterHelper.Builder(commentAdapter)
            .setTrailingLoadStateAdapter(loadMoreAdapter)
            .build()

        commentRecyclerView.layoutManager =
            LinearLayoutManager(commentRecyclerView.context, RecyclerView.VERTICAL, false)
        commentRecyclerView.adapter = adapterHelper.adapter
        // With no item animator, the notifyItemChanged calls below rebind rows in place without
        // change animations.
        commentRecyclerView.itemAnimator = null
        commentRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(
                recyclerView: RecyclerView,
                newState: Int
            ) {
                // The footer's loading view is switched on only once the user drags the list;
                // reloadComments switches it off again.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    loadMoreAdapter.setShowLoadingView(true)
                }
            }
        })

        // Observers are set up first, and the pin is set before the first load so that
        // showComments can place it at the top of the first page.
        observeViewModel()
        viewModel.setPinnedComment(targetComment)
        collapseSheet()
        reloadComments()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.switchSizeView -> {
                // Flips the flag first, then sizes the sheet to match and reports the new
                // full-screen state to the host.
                isExpanded = !isExpanded
                if (isExpanded) {
                    expandSheet()
                } else {
                    collapseSheet()
                }
                listener?.onFullScreenChanged(isExpanded)
            }

            R.id.commentPreInputView -> {
                // Opens the input dialog with whatever draft the preview bar now holds.
                showCommentInput(preInputView.text.toString())
            }

            R.id.commentOrReplySubmitView -> {
                // Sends the preview bar's draft straight away; submitComment ignores empty text.
                submitComment(preInputView.text.toString())
            }

            R.id.maskView -> {
                // The mask is the area outside the sheet, so tapping it closes the dialog.
                dismiss()
                listener?.onFullScreenChanged(false)
            }
        }

    }

    private fun observeViewModel() {
        // Each LiveData is bound to viewLifecycleOwner, so the observers stop when the view is
        // destroyed and are set up again on recreation.
        viewModel.commentListResult().observe(viewLifecycleOwner) { result ->
            onSeriesCommentResult(result)
        }
        viewModel.commentTotalResult().observe(viewLifecycleOwner) { result ->
            onTotalCountResult(result)
        }
        viewModel.replyPageResult().observe(viewLifecycleOwner) { result ->
            onReplyPageResult(result)
        }
        viewModel.sendCommentResult().observe(viewLifecycleOwner) { result ->
            onCommentSentResult(result)
        }
        viewModel.sendReplyResult().observe(viewLifecycleOwner) { result ->
            onReplySentResult(result)
        }
        viewModel.deleteCommentResult().observe(viewLifecycleOwner) { result ->
            onCommentDeleteResult(result)
        }
        viewModel.likeCommentResult().observe(viewLifecycleOwner) { result ->
            onCommentLikeResult(result)
        }
    }

    private fun onSeriesCommentResult(result: ViewResult<*>) {
        when (result) {
            is ViewResult.Loading -> loadingView.makeVisible()
            is ViewResult.Success -> {
                loadingView.setGone()
                // A null payload still hides the loader but leaves the list, page counter and
                // refresh flag as they were.
                val data = result.data as SeriesCommentEntity?
                if (data != null) {
                    setCommentCount(data.commentAndReplyTotal)
                    showComments(data.commentPages.commentList)
                }
            }

            is ViewResult.Error -> {
                loadingView.setGone()
                // Puts the footer into its error state, which offers a retry that calls
                // loadNextPage for the same page.
                adapterHelper.trailingLoadState = LoadState.Error(Exception(result.message))
            }
        }
    }

    private fun onTotalCountResult(result: ViewResult<*>) {
        if (result is ViewResult.Success && result.data != null) {
            // The total arrives as a Number and is widened to Long before formatting.
            setCommentCount((result.data as Number).toLong())
        }
    }

    private fun onReplyPageResult(result: ViewResult<*>) {
        if (result is ViewResult.Success && result.data != null) {
            val replyPages = result.data as CommentReplyPagesEntity
            // Pages without a clickItem cannot be matched to a row and are dropped.
            val pageClickItem = replyPages.clickItem ?: return
            val comment = commentAdapter.getItem(pageClickItem.position) ?: return
            if (!replyPages.commentReplyList.isNullOrEmpty()) {
                if (!comment.replyList.isNullOrEmpty()) {
                    // drop replies of the new page that are already in the list
                    for (reply in comment.replyList) {
                        // Removes from the new page any reply whose id is already shown. For
                        // example, with ids 5 and 6 shown and a page of 6 and 7, reply 6 is
                        // removed and only 7 is appended.
                        val iterator = replyPages.commentReplyList.iterator()
                        while (iterator.hasNext()) {
                            if (reply.id == iterator.next().id) {
                                iterator.remove()
                                break
                            }
                        }
                    }
                    comment.replyList.addAll(replyPages.commentReplyList)
                } else {
                    // With no replies shown yet, the page list is used as the comment's replyList
                    // directly.
                    comment.replyList = replyPages.commentReplyList
                }
            }
            // The reply count comes from the server total, not from counting loaded replies, and
            // the page counter advances even when the page was empty.
            comment.replyCount = replyPages.total
            comment.currentReplyListPage = comment.currentReplyListPage + 1
            // The EXPANDED_REPLY_LIST payload lets the adapter do a partial rebind of the reply
            // area instead of rebinding the whole row.
            commentAdapter.notifyItemChanged(
                pageClickItem.position,
                CommentAdapterPayload<Any>(SeriesCommentType.EXPANDED_REPLY_LIST)
            )
            return
        }
        if (result is ViewResult.Error) {
            val message = result.message
            if (!message.isNullOrBlank()) {
                ToastUtil.showToast(message)
            }
        }
    }

    private fun onCommentSentResult(result: ViewResult<*>) {
        if (result is ViewResult.Success && result.data != null) {
            ToastUtil.showToast(resources.getString(R.string.comment_send_success))
            // The total is fetched again from the server, while the host gets a local +1.
            viewModel.loadCommentTotal(seriesId, episodeId)
            // The new comment is put first and the list scrolls to it.
            commentAdapter.add(0, result.data as CommentDataEntity)
            commentRecyclerView.smoothScrollToPosition(0)
            // A size of 1 means the list was empty before this comment, so the footer is set to
            // the no-more-data state.
            if (commentAdapter.items.size <= 1) {
                loadMoreAdapter.setShowLoadingView(false)
                loadMoreAdapter.setShowNoMoreData(true)
                adapterHelper.showNoMoreDataIdle()
            }
            // An empty preview also clears the selection and shows the placeholder state again.
            renderCommentPreview("")
            listener?.onCommentCountChanged(1L)
        } else if (result is ViewResult.Error) {
            val message = result.message
            if (!message.isNullOrBlank()) {
                ToastUtil.showToast(message)
            }
        }
        // Selection is cleared on success and on error, so the next submission starts as a new
        // top-level comment.
        selectedComment = null
        selectedReply = null
        clickItem = null
    }

    private fun onReplySentResult(result: ViewResult<*>) {
        if (result is ViewResult.Success && result.data != null) {
            val reply = result.data as CommentReplyDataEntity
            // The reply carries the clickItem sent with the request, which finds the parent
            // comment row.
            val replyClickItem = reply.clickItem ?: return
            val comment = commentAdapter.getItem(replyClickItem.position) ?: return
            ToastUtil.showToast(resources.getString(R.string.comment_send_success))
            viewModel.loadCommentTotal(seriesId, episodeId)
            (comment.replyList as ArrayList<CommentReplyDataEntity>).add(0, reply)
            comment.replyCount = comment.replyCount + 1L
            commentAdapter.notifyItemChanged(
                replyClickItem.position,
                CommentAdapterPayload<Any>(SeriesCommentType.ADD_REPLY)
            )
            renderCommentPreview("")
            listener?.onCommentCountChanged(1L)
        } else if (result is ViewResult.Error) {
            val message = result.message
            if (!message.isNullOrBlank()) {
                ToastUtil.showToast(message)
            }
        }
        selectedComment = null
        selectedReply = null
        clickItem = null
    }

    private fun onCommentDeleteResult(result: ViewResult<*>) {
        if (result is ViewResult.Success) {
            // The result carries the clickItem of the deleted entry; a secondPosition of -1 marks
            // a top-level comment.
            val deleteItem = result.data as? CommentAdapterClickItem ?: return
            viewModel.loadCommentTotal(seriesId, episodeId)
            if (deleteItem.secondPosition == -1) {
                val size = commentAdapter.items.size
                if (size > 0 && deleteItem.position >= 0 && deleteItem.position < size) {
                    // The item is read before removeAt so its replyCount can go into the host's
                    // diff. For example, a comment with 3 replies gives onCommentCountChanged(-4).
                    val comment = commentAdapter.getItem(deleteItem.position)
                    commentAdapter.removeAt(deleteItem.position)
                    if (comment == null) {
                        listener?.onCommentCountChanged(-1L)
                    } else {
                        listener?.onCommentCountChanged(-1L - comment.replyCount)
                    }
                }
                // When the last comment is deleted, the footer is hidden and the empty view takes
                // the list's place.
                if (commentAdapter.items.isEmpty()) {
                    loadMoreAdapter.setShowLoadingView(false)
                    loadMoreAdapter.setShowNoMoreData(false)
                    adapterHelper.hideLoadMoreFooter()
                    commentAdapter.stateView = emptyView
                }
            } else {
                val comment = commentAdapter.getItem(deleteItem.position) ?: return
                val size = comment.replyList.size
                // The bounds check skips the removal and the host update when the reply index no
                // longer exists, but the row is still rebound.
                if (size > 0 && deleteItem.secondPosition >= 0 && deleteItem.secondPosition < size) {
                    comment.replyList.removeAt(deleteItem.secondPosition)
                    comment.replyCount = comment.replyCount - 1L
                    listener?.onCommentCountChanged(-1L)
                }
                commentAdapter.notifyItemChanged(
                    deleteItem.position,
                    CommentAdapterPayload<Any>(SeriesCommentType.DELETE_OR_REPORT_REPLY)
                )
            }
        } else if (result is ViewResult.Error) {
            val message = result.message
            if (!message.isNullOrBlank()) {
                ToastUtil.showToast(message)
            }
        }
    }

    private fun onCommentLikeResult(result: ViewResult<*>) {
        if (result is ViewResult.Success) {
            val likeItem = result.data as? CommentAdapterClickItem ?: return
            val comment = commentAdapter.getItem(likeItem.position) ?: return
            if (likeItem.secondPosition == -1) {
                // Toggles the flag that was confirmed, then moves the count to match. An unlike at
                // count 0 would give -1, so the count is kept at 0.
                comment.like = !comment.like
                if (comment.like) {
                    comment.likeCount = comment.likeCount + 1L
                } else {
                    comment.likeCount = comment.likeCount - 1L
                    if (comment.likeCount < 0L) {
                        comment.likeCount = 0L
                    }
                }
                commentAdapter.notifyItemChanged(likeItem.position)
                return
            }
            if (!comment.replyList.isNullOrEmpty()) {
                // getOrNull returns null for an out-of-range reply index, so a stale position
                // changes nothing and only rebinds the row.
                val reply = comment.replyList.getOrNull(likeItem.secondPosition)
                if (reply != null) {
                    reply.like = !reply.like
                    if (reply.like) {
                        reply.likeCount = reply.likeCount + 1L
                    } else {
                        reply.likeCount = reply.likeCount - 1L
                        if (reply.likeCount < 0L) {
                            reply.likeCount = 0L
                        }
                    }
                }
                val payload = CommentAdapterPayload<Any>(SeriesCommentType.COMMENT_OR_REPLY_LIKE)
                // The payload carries the clickItem so the adapter can tell which reply inside the
                // row to update.
                payload.clickItem = likeItem
                commentAdapter.notifyItemChanged(likeItem.position, payload)
            }
        } else if (result is ViewResult.Error) {
            val message = result.message
            if (!message.isNullOrBlank()) {
                ToastUtil.showToast(message)
            }
        }
    }

    private fun loadNextPage() {
        // Paging relies on currentPage, which advances only in showComments. A failed load leaves
        // it unchanged, so a retry asks for the same page.
        viewModel.loadCommentList(
            seriesId = seriesId, episodeId = episodeId, pageNum = currentPage + 1
        )
    }

    private fun reloadComments() {
        // Resets paging so the request asks for page 1, and sets isRefreshing so the result
        // replaces the list.
        currentPage = 0
        isRefreshing = true
        viewModel.loadCommentList(
            seriesId = seriesId, episodeId = episodeId, pageNum = currentPage + 1
        )
        // Pull-to-refresh is turned off while the dialog drives loading itself.
        swipeRefreshLayout.isEnabled = false
        loadMoreAdapter.setShowLoadingView(false)
    }

    /**
     * 展示评论预览条
     * @param commentContent String
     */
    fun renderCommentPreview(commentContent: String?) {
        // Returns early once the fragment is detached, because the dp conversion needs a context.
        val context = context ?: return
        preInputView.text = commentContent
        // Empty text gets a wider left padding, shows the feather icon and hides the submit
        // button. It also clears the reply target, so the next post is a top-level comment.
        if (TextUtils.isEmpty(commentContent)) {
            preInputView.setPadding(
                DisplayUtil.dpToPx(context, 29f),
                DisplayUtil.dpToPx(context, 10f),
                DisplayUtil.dpToPx(context, 35f),
                DisplayUtil.dpToPx(context, 10f)
            )
            featherView.makeVisible()
            submitView.setInvisible()
            selectedReply = null
            selectedComment = null
        } else {
            // A non-empty draft keeps the current reply target, so tapping submit sends it to the
            // same comment or reply.
            preInputView.setPadding(
                DisplayUtil.dpToPx(context, 11f),
                DisplayUtil.dpToPx(context, 10f),
                DisplayUtil.dpToPx(context, 35f),
                DisplayUtil.dpToPx(context, 10f)
            )
            featherView.setInvisible()
            submitView.makeVisible()
        }
    }

    fun setCommentCount(commentAndReplyTotal: Long) {
        // Only totals above 1 use the plural string. For example, 1 gives comment_total and 2
        // gives comment_totals.
        val commentCountTxt =
            AppBizUtil.typeSeparator(commentAndReplyTotal)
        commentCountView.text = if (commentAndReplyTotal > 1) {
            AppBizUtil.getFormattedString(requireContext(), R.string.comment_totals, commentCountTxt)
        } else {
            AppBizUtil.getFormattedString(requireContext(), R.string.comment_total, commentCountTxt)
        }
    }

    /**
     * 设置是否跳过折叠状态
     */
    fun setSkipCollapsed2(isSkip: Boolean) {
        // When true, the sheet goes from expanded straight to hidden when dragged down, without
        // stopping at the collapsed state.
        bottomSheetBehavior.skipCollapsed = isSkip
    }

    /**
     * 提交一级评论或者二级评论
     * @param commentContent String?
     */
    fun submitComment(commentContent: String?) {
        // An empty or null draft returns before any request, and the selection stays as it is.
        if (TextUtils.isEmpty(commentContent)) return
        if (selectedReply != null && selectedComment != null) {
            //回复
            viewModel.replyToReply(
                seriesId,
                episodeId,
                commentContent,
                selectedComment!!.id,
                selectedReply!!.id,
                clickItem
            )
        } else if (selectedComment != null) {
            //回复
            viewModel.replyToComment(
                seriesId = seriesId,
                episodeId = episodeId,
                commentContent = commentContent,
                commentId = selectedComment!!.id,
                clickItem = clickItem
            )
        } else {
            //正常
            viewModel.sendComment(
                seriesId = seriesId,
                episodeId = episodeId,
                commentContent = commentContent
            )
        }
    }

    /**
     * 评论弹框
     * @param commentContent String?
     */
    fun showCommentInput(commentContent: String? = "") {
        // Needs the hosting activity's fragment manager, so nothing happens once the fragment is
        // detached.
        val context = activity ?: return
        val dialog = SeriesCommentInputDialog.newInstance(
            commentContent.orEmpty(),
            selectedComment,
            selectedReply
        )
        // Submitting from the input dialog goes through submitComment, while saving a draft only
        // updates the preview bar and the submit button.
        dialog.setOnCommentInputListener(object : SeriesCommentInputDialog.OnCommentInputListener {
            override fun onCommentSubmit(commentContent: String) {
                submitComment(commentContent)
            }

            override fun onCommentDraftSave(commentContent: String) {
                renderCommentPreview(commentContent)
            }

        })
        // The host is told the input dialog is shown right after show and is told it is hidden
        // when the dialog is dismissed.
        dialog.setOnDismissListener {
            listener?.onVisibilityChanged(false)
        }
        dialog.show(context.supportFragmentManager, "SeriesCommentInputDialog")
        listener?.onVisibilityChanged(true)
    }

    fun setListener(listener: OnDialogListener) {
        this.listener = listener
    }

    fun showComments(commentList: ArrayList<CommentDataEntity>?) {
        // Removes the pinned comment from every page so it is never listed twice. On a refresh it
        // is put back first, so it shows at the top of page one only.
        if (viewModel.pinnedComment() != null && !commentList.isNullOrEmpty()) {
            val iterator = commentList.iterator()
            while (iterator.hasNext()) {
                val seriesCommentEntity = iterator.next()
                if (seriesCommentEntity.id == viewModel.pinnedComment()!!.id) {
                    iterator.remove()
                }
            }
            if (isRefreshing) {
                commentList.add(0, viewModel.pinnedComment()!!)
            }
        }

        // A refresh replaces the whole list; later pages are appended.
        if (isRefreshing) {
            commentAdapter.submitList(commentList)
        } else {
            commentAdapter.addAll(commentList.orEmpty())
        }
        // Clears the refresh flag and counts the page as loaded, whether or not it had items.
        isRefreshing = false
        currentPage++

        if (commentAdapter.items.isEmpty()) {
            commentAdapter.stateView = emptyView
        } else if (commentList.isNullOrEmpty()) {
            adapterHelper.showNoMoreDataIdle()
        } else {
            adapterHelper.showLoadMoreIdle()
        }
    }

    fun expandSheet() {
        // The full height is set before the state change, and skipping the collapsed state means a
        // drag down from full screen hides the sheet.
        applyFullHeight()
        setSkipCollapsed2(true)
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        switchSizeView.setImageResource(R.drawable.ic_play_comment_dialog_collapsed)
    }

    fun applyCollapsedHeight() {
        // Returns without resizing when the sheet is not a direct child of a CoordinatorLayout.
        val params = (bottomSheetLayout.layoutParams as? CoordinatorLayout.LayoutParams) ?: return
        params.height = DisplayUtil.dpToPx(bottomSheetLayout.context, 567f)
        bottomSheetLayout.layoutParams = params
    }

    fun collapseSheet() {
        applyCollapsedHeight()
        setSkipCollapsed2(false)
        // Used both on first show and when leaving full screen, so the dialog always opens at the
        // 567dp height.
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        switchSizeView.setImageResource(R.drawable.ic_play_comment_dialog_expanded)
    }

    fun applyFullHeight() {
        val params = (bottomSheetLayout.layoutParams as? CoordinatorLayout.LayoutParams) ?: return
        params.height = ViewGroup.LayoutParams.MATCH_PARENT
        bottomSheetLayout.layoutParams = params
    }

    /**
     * onCommentCountChanged gets a signed change to the total, such as +1 after a post or -(1 +
     * replyCount) after deleting a comment.
     */
    interface OnDialogListener {
        fun onFullScreenChanged(isFullScreen: Boolean)
        fun onCommentCountChanged(diff: Long)
        fun onVisibilityChanged(isShow: Boolean)
    }

    companion object {
        /**
         * The ids and target comment are stored in fields, not in fragment arguments, and all
         * later load and send requests use them.
         */
        fun newInstance(
            seriesId: Long,
            episodeId: Long,
            targetCommentFromCommentList: CommentDataEntity?
        ): SeriesCommentDialog {
            val dialog = SeriesCommentDialog()
            dialog.seriesId = seriesId
            dialog.episodeId = episodeId
            dialog.targetComment = targetCommentFromCommentList
            return dialog
        }
    }
}
