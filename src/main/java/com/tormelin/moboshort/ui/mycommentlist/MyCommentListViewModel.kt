/*
 * Runs comment-list requests for a screen through launchOnIO and UserRepository, and reports each
 * outcome on its own observable stream. Each of the four streams is built lazily on its first
 * getter call and then reused, so observers and posts share one instance per ViewModel. Every
 * request posts either a Success or an Error carrying the repository's message and error. Apart
 * from the summary load, Success echoes the caller's click item rather than repository data,
 * letting the UI match the result to the tapped row.
 */
package com.tormelin.moboshort.ui.mycommentlist

import com.tormelin.component.architecture.BaseViewModel
import com.tormelin.component.architecture.livedata.MutableUnPeekLiveData
import com.tormelin.moboshort.core.base.ViewResult
import com.tormelin.moboshort.model.CommentAdapterClickItem
import com.tormelin.moboshort.model.CommentSummaryEntity
import com.tormelin.moboshort.repository.UserRepository

class MyCommentListViewModel : BaseViewModel() {

    /**
     * The lazy delegate runs the factory once; read it through getSummaryResult so one LiveData is
     * both observed and posted to.
     */
    val summaryLazy = lazy {
        createSummaryLiveData()
    }

    val seriesExistLazy = lazy {
        createSeriesExistLiveData()
    }

    val likeLazy = lazy {
        createLikeLiveData()
    }

    val deleteLazy = lazy {
        createDeleteLiveData()
    }

    companion object {
        /**
         * Each call returns a new instance, so using these factories directly instead of the lazy
         * fields gives an object no observer is attached to.
         */
        fun createSummaryLiveData(): MutableUnPeekLiveData<ViewResult<CommentSummaryEntity>> {
            return MutableUnPeekLiveData()
        }

        fun createSeriesExistLiveData(): MutableUnPeekLiveData<ViewResult<CommentAdapterClickItem>> {
            return MutableUnPeekLiveData()
        }

        fun createLikeLiveData(): MutableUnPeekLiveData<ViewResult<CommentAdapterClickItem>> {
            return MutableUnPeekLiveData()
        }

        fun createDeleteLiveData(): MutableUnPeekLiveData<ViewResult<CommentAdapterClickItem>> {
            return MutableUnPeekLiveData()
        }
    }

    /**
     * Reading .value initializes the lazy on the first call.
     */
    fun getSummaryResult() = summaryLazy.value
    fun getSeriesExistResult() = seriesExistLazy.value
    fun getLikeResult() = likeLazy.value
    fun getDeleteResult() = deleteLazy.value

    fun deleteComment(clickItem: CommentAdapterClickItem, commentOrReplyId: Long) {
        launchOnIO {
            val result = UserRepository.getInstance().deleteCommentOrReply(commentOrReplyId)
            if (result.isSuccess) {
                // postValue, unlike setValue, may be called from a background thread, which the
                // launchOnIO block runs on.
                getDeleteResult().postValue(ViewResult.Success(clickItem))
            } else {
                getDeleteResult().postValue(ViewResult.Error(message = result.message, exception = result.error))
            }
        }
    }

    /**
     * Page size defaults to 10, and pageIndex is passed through unchanged, so paging arithmetic
     * stays with the caller.
     */
    fun loadCommentSummary(pageIndex: Int, pageSize: Int = 10) {
        launchOnIO {
            val result = UserRepository.getInstance().commentSummary(pageIndex, pageSize)
            if (result.isSuccess) {
                getSummaryResult().postValue(ViewResult.Success(result.data))
            } else {
                getSummaryResult().postValue(ViewResult.Error(message = result.message, exception = result.error))
            }
        }
    }

    /**
     * commentId and replyId default to null, so a check on series and episode alone omits both.
     */
    fun checkCommentOrSeriesExist(clickItem: CommentAdapterClickItem, seriesId: Long, episId: Long, commentId: Long? = null, replyId: Long? = null) {
        launchOnIO {
            val result = UserRepository.getInstance().commentOrSeriesExist(seriesId, episId, commentId, replyId)
            if (result.isSuccess) {
                getSeriesExistResult().postValue(ViewResult.Success(clickItem))
            } else {
                getSeriesExistResult().postValue(ViewResult.Error(message = result.message, exception = result.error))
            }
        }
    }

    /**
     * The like flag is forwarded as given, so unliking uses this same call with false.
     */
    fun likeCommentOrReply(clickItem: CommentAdapterClickItem, like: Boolean, commentId: Long? = null, replyId: Long? = null) {
        launchOnIO {
            val result = UserRepository.getInstance().commentOrReplyLike(like, commentId, replyId)
            if (result.isSuccess) {
                getLikeResult().postValue(ViewResult.Success(clickItem))
            } else {
                getLikeResult().postValue(ViewResult.Error(message = result.message, exception = result.error))
            }
        }
    }

}
