package com.tormelin.moboshort.ui.unlockrecord

import android.content.Context
import android.content.Intent
import com.tormelin.moboshort.R
import com.tormelin.moboshort.model.UnlockRecordItemEntity
import com.tormelin.moboshort.ui.common.RecordListActivity

/** The episodes this account unlocked, newest first, a page at a time (opened from the wallet). */
class UnlockRecordActivity : RecordListActivity<UnlockRecordItemEntity>() {

    companion object {
        fun start(context: Context?) {
            context ?: return
            context.startActivity(Intent(context, UnlockRecordActivity::class.java))
        }
    }

    private val viewModel by lazy { getViewModel(UnlockRecordViewModel::class.java) }

    override val titleRes = R.string.unlock_record_title
    override val recordAdapter = UnlockRecordAdapter()
    override val pageResult get() = viewModel.pageResult

    override fun loadPage(pageIndex: Int) = viewModel.loadPage(pageIndex)
}
