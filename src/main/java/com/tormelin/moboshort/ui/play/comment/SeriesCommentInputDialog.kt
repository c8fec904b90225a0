/*
 * Shows a bottom input dialog for writing a comment or a reply, then hands the text back through
 * OnCommentInputListener. newInstance stores the initial text and target entities in fields, and
 * onViewCreated reads them to fill the box and choose the hint. A 140-character InputFilter both
 * limits input and switches between the feather icon and the submit button. Clicking submit only
 * reports the text; the dialog closes when the activity-scoped PlayVideoViewModel reports a
 * successful send. Whenever it is dismissed while isSubmitted is false, the current text is
 * reported as a draft.
 */
package com.tormelin.moboshort.ui.play.comment

import android.content.DialogInterface
import android.os.Bundle
import android.text.InputFilter
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import com.tormelin.component.architecture.BaseDialogFragment
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.AppGlobal
import com.tormelin.moboshort.core.CDApplication
import com.tormelin.moboshort.core.base.ViewResult
import com.tormelin.moboshort.core.util.CommonUtil
import com.tormelin.moboshort.core.util.DisplayUtil
import com.tormelin.moboshort.core.util.ToastUtil
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.setInvisible
import com.tormelin.moboshort.model.CommentDataEntity
import com.tormelin.moboshort.model.CommentReplyDataEntity
import com.tormelin.moboshort.ui.play.PlayVideoViewModel
import com.tormelin.moboshort.util.AppBizUtil

class SeriesCommentInputDialog : BaseDialogFragment(), View.OnClickListener {

    companion object {
        fun newInstance(
            commentOrReplyContent: String,
            commentEntity: CommentDataEntity?,
            replyEntity: CommentReplyDataEntity?
        ): SeriesCommentInputDialog {
            // These are plain fields rather than arguments, so they must be set here, before the
            // dialog is shown and onViewCreated reads them.
            return SeriesCommentInputDialog().also {
                it.setInitialContent(commentOrReplyContent)
                it.setCommentEntity(commentEntity)
                it.setReplyEntity(replyEntity)
            }
        }
    }

    private lateinit var rootLayout: KeyBoardLayout
    private lateinit var inputViewGroup: ConstraintLayout
    private lateinit var inputView: EditText
    private lateinit var featherView: ImageView
    private lateinit var submitView: ImageView
    private var listener: OnCommentInputListener? = null
    private var onDismissListener: DialogInterface.OnDismissListener? = null
    private var initialContent: String = ""
    private var isSubmitted = false
    private var replyEntity: CommentReplyDataEntity? = null
    private var commentEntity: CommentDataEntity? = null
    /**
     * This is scoped to the activity, so the play page and this dialog observe the same send
     * results.
     */
    private val viewModel by lazy { getActivityViewModel(PlayVideoViewModel::class.java) }

    override fun getLayoutResId(): Int = R.layout.dialog_play_page_series_comment_input

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(
            DialogFragment.STYLE_NO_TITLE,
            R.style.SeriesCommentInputDialog
        )
    }

    /**
     * SOFT_INPUT_STATE_HIDDEN keeps the keyboard from opening by itself; it is opened later by
     * requestInputFocus once the dialog is showing.
     */
    override fun onStart() {
        super.onStart()
        //对dialog本身的mWindow设置软键盘模式
        dialog?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )
        //对Activity的mWindow设置软键盘模式
        activity?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        rootLayout = view.findViewById(R.id.rootView)
        inputViewGroup = view.findViewById(R.id.commentInputViewGroup)
        featherView = view.findViewById(R.id.commentFeatherView)
        submitView = view.findViewById(R.id.commentOrReplySubmitView)
        inputView = view.findViewById(R.id.commentInputView)
        inputView.setText(initialContent)
        // Puts the cursor after any restored draft text instead of at the start.
        inputView.setSelection(initialContent.length)
        // A reply to a reply shows the reply author's name, a reply to a comment shows the comment
        // author's name, and a new comment gets a generic prompt.
        if (replyEntity != null && commentEntity != null) {
            inputView.setHint(
                AppBizUtil.getFormattedString(
                    view.context,
                    R.string.comment_reply_user,
                    replyEntity?.accountName
                )
            )
        } else if (commentEntity != null) {
            inputView.setHint(
                AppBizUtil.getFormattedString(
                    view.context,
                    R.string.comment_reply_user,
                    commentEntity?.accountName
                )
            )
        } else {
            inputView.setHint(R.string.comment_enter_something)
        }
        // Focus is requested 50 ms after the dialog is shown, not here, so the keyboard opens only
        // once the window is on screen.
        dialog?.setOnShowListener {
            AppGlobal.getMainHandler().postDelayed({
                requestInputFocus()
            }, 50)
        }
        rootLayout.onKeyBoardChangeListener = object : KeyBoardLayout.OnKeyBoardChangeListener {
            override fun onKeyBoardChanged(state: Int) {
                if (state == -2) {
                    dismiss()
                }
            }
        }
        rootLayout.setOnClickListener(this)
        // The input area gets its own click handler that does nothing, so taps inside it are
        // consumed and don't reach rootView, which would dismiss.
        inputViewGroup.setOnClickListener(this)
        submitView.setOnClickListener(this)
        bindViewModels()
        // This sets the first icon state, because the filter only runs when the text is edited.
        updateSubmitViewState(TextUtils.isEmpty(initialContent))
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.rootView -> dismiss()
            R.id.commentInputViewGroup -> Unit
            R.id.commentOrReplySubmitView -> {
                // This does not dismiss: the dialog stays open until the view model reports
                // success, which calls clearAndDismiss.
                listener?.onCommentSubmit(inputView.text.toString())
            }

            else -> {}
        }
    }

    /**
     * The draft is reported before super.onDismiss, and the external dismiss listener is called
     * last.
     */
    override fun onDismiss(dialog: DialogInterface) {
        if (!isSubmitted) {
            listener?.onCommentDraftSave(inputView.text.toString())
        }
        super.onDismiss(dialog)
        onDismissListener?.onDismiss(dialog)
    }

    fun setOnDismissListener(listener: DialogInterface.OnDismissListener?) {
        onDismissListener = listener
    }

    private fun bindViewModels() {
        installInputFilter()
        // Only a Success with non-null data closes the dialog; any other result leaves it open
        // with the text kept.
        viewModel.sendCommentResult().observe(viewLifecycleOwner) { result ->
            when (result) {
                is ViewResult.Success -> {
                    result.data?.let {
                        clearAndDismiss()
                    }
                }

                else -> {}
            }
        }
        viewModel.sendReplyResult().observe(viewLifecycleOwner) { result ->
            when (result) {
                is ViewResult.Success -> {
                    result.data?.let {
                        clearAndDismiss()
                    }
                }

                else -> {}
            }
        }
    }

    /**
     * Empty text uses a 29 dp start padding, shows the feather and hides submit; non-empty text
     * uses 11 dp and swaps them. Invisible rather than gone keeps each icon's space in the layout.
     */
    fun updateSubmitViewState(isEmptyContent: Boolean) {
        val context = this.context ?: return
        if (isEmptyContent) {
            val horizontalPadding = DisplayUtil.dpToPx(context, 29f)
            val verticalPadding = DisplayUtil.dpToPx(context, 8f)
            val endPadding = DisplayUtil.dpToPx(context, 35f)
            inputView.setPadding(horizontalPadding, verticalPadding, endPadding, verticalPadding)
            featherView.makeVisible()
            submitView.setInvisible()
        } else {
            val horizontalPadding = DisplayUtil.dpToPx(context, 11f)
            val verticalPadding = DisplayUtil.dpToPx(context, 8f)
            val endPadding = DisplayUtil.dpToPx(context, 35f)
            inputView.setPadding(horizontalPadding, verticalPadding, endPadding, verticalPadding)
            featherView.setInvisible()
            submitView.makeVisible()
        }
    }

    private fun setInitialContent(content: String) {
        initialContent = content
    }

    private fun setReplyEntity(entity: CommentReplyDataEntity?) {
        replyEntity = entity
    }

    private fun setCommentEntity(entity: CommentDataEntity?) {
        commentEntity = entity
    }

    private fun requestInputFocus() {
        inputView.isFocusable = true
        inputView.isFocusableInTouchMode = true
        CommonUtil.showKeyboard(inputView)
    }

    fun setOnCommentInputListener(onCommentInputListener: OnCommentInputListener?) {
        listener = onCommentInputListener
    }

    /**
     * remaining is how many characters fit once the replaced range dest[dstart, dend) is taken
     * out. For example, with 138 characters present and "abcde" pasted with no selection,
     * remaining is 2, so only "ab" is kept and the limit toast is shown.
     */
    fun installInputFilter() {
        val maxLength = 140
        val filter = InputFilter {source, start, end, dest, dstart, dend ->
            val existingLength = dest.length
            val removeLength = dend - dstart
            val remaining = maxLength - (existingLength - removeLength)
            // The filter runs before the edit is applied, so this checks the resulting text. An
            // empty source with remaining equal to 140 means the field will be empty, for example
            // when deleting the only character of "a".
            if (start == 0 && end == 0 && remaining == maxLength) {
                updateSubmitViewState(true)
            } else {
                updateSubmitViewState(false)
            }
            when {
                // When the field is already full, the whole insertion is rejected.
                remaining <= 0 -> {
                    ToastUtil.showToast(
                        AppBizUtil.getFormattedString(
                            CDApplication.appContext,
                            R.string.comment_word_limit,
                            maxLength.toString()
                        )
                    )
                    ""
                }

                // Returning null accepts the source unchanged.
                remaining >= end - start -> null
                else -> {
                    var keep = remaining + start
                    // If the cut would fall between the two halves of a surrogate pair, the high
                    // half is dropped too. With remaining 1 and an emoji inserted, keep drops to
                    // start and nothing is inserted.
                    if (Character.isHighSurrogate(source[keep - 1])) {
                        keep--
                        // 保有的emoji表情写都删没了，则直接舍弃
                        if (keep == start) {
                            ToastUtil.showToast(
                                AppBizUtil.getFormattedString(
                                    CDApplication.appContext,
                                    R.string.comment_word_limit,
                                    maxLength.toString()
                                )
                            )
                            return@InputFilter ""
                        }
                    }
                    val filteredText = source.subSequence(start, keep)
                    // 被过滤的字数不等于剩余可输入的字数，则有被去除的文字
                    if (source.length > filteredText.length) {
                        ToastUtil.showToast(
                            AppBizUtil.getFormattedString(
                                CDApplication.appContext,
                                R.string.comment_word_limit,
                                "$maxLength"
                            )
                        )
                    }
                    filteredText
                }
            }
        }
        inputView.filters = arrayOf(filter)
    }

    fun clearAndDismiss() {
        isSubmitted = false
        // setText also passes through the filter, which puts the icons back into the empty state
        // before dismiss reports the empty draft.
        inputView.setText("")
        dismiss()
    }

    /**
     * onCommentSubmit receives the text on a submit click; onCommentDraftSave receives it whenever
     * the dialog is dismissed while isSubmitted is false.
     */
    interface OnCommentInputListener {
        fun onCommentSubmit(commentContent: String)
        fun onCommentDraftSave(commentContent: String)
    }
}
