/*
 * Supplies RecordListActivity with its title, adapter, result source and page loader. Each
 * loadPage call goes to BonusRecordViewModel, whose pageResult answers the base list.
 */
package com.tormelin.moboshort.ui.purchaserecord

import android.content.Context
import android.content.Intent
import com.tormelin.moboshort.R
import com.tormelin.moboshort.model.BonusRecordItemEntity
import com.tormelin.moboshort.ui.common.RecordListActivity

/** The changes of this account's bonus, newest first, a page at a time (opened from the wallet). */
class BonusRecordActivity : RecordListActivity<BonusRecordItemEntity>() {

    companion object {
        fun start(context: Context?) {
            // A null context starts nothing.
            context ?: return
            context.startActivity(Intent(context, BonusRecordActivity::class.java))
        }
    }

    private val viewModel by lazy { getViewModel(BonusRecordViewModel::class.java) }

    override val titleRes = R.string.bonus_record_title
    override val recordAdapter = BonusRecordAdapter()
    /**
     * A getter, so the lazy view model is created only when the base first reads the results.
     */
    override val pageResult get() = viewModel.pageResult

    override fun loadPage(pageIndex: Int) = viewModel.loadPage(pageIndex)
}
