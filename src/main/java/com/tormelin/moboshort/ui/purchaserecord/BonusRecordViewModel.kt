/*
 * Loads one page of bonus records on the IO dispatcher and posts it paired with its page index.
 */
package com.tormelin.moboshort.ui.purchaserecord

import com.tormelin.component.architecture.BaseViewModel
import com.tormelin.component.architecture.livedata.MutableUnPeekLiveData
import com.tormelin.moboshort.core.base.ViewResult
import com.tormelin.moboshort.model.PageLoadResult
import com.tormelin.moboshort.model.BonusRecordItemEntity
import com.tormelin.moboshort.repository.UserRepository

/**
 * Pages are requested only by the activity's loadPage. No page state is kept here.
 */
class BonusRecordViewModel : BaseViewModel() {

    /** Each page that arrives, with the number of all records; an error carries the server's message. */
    val pageResult = MutableUnPeekLiveData<Pair<Int, ViewResult<PageLoadResult<BonusRecordItemEntity>>>>()

    /**
     * A success needs both isSuccess and non-null data. The list and totalNum go into
     * PageLoadResult. Any other answer posts an Error with the response's message.
     */
    fun loadPage(pageIndex: Int) {
        launchOnIO {
            val response = UserRepository.getInstance().getBonusRecord(pageIndex)
            val data = response.data
            pageResult.postValue(pageIndex to if (response.isSuccess && data != null) {
                ViewResult.Success(PageLoadResult(data.list, data.totalNum))
            } else {
                ViewResult.Error(message = response.message)
            })
        }
    }
}
