/*
 * Shows the user's coin and bonus balances and opens the unlock record, bonus record and recharge
 * screens. onCreate binds the views, fills them from CDAccountManager.walletInfo, then subscribes
 * to WalletViewModel's live data. Each onResume asks the view model to reload, and every value it
 * posts rewrites both balance texts. The root view is padded by the system bar insets, and that
 * inset listener is removed in onDestroy.
 */
package com.tormelin.moboshort.ui.wallet

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.tormelin.component.systembar.doOnApplyWindowInsets
import com.tormelin.component.systembar.getBottomSafeInsets
import com.tormelin.component.systembar.getTopSafeInsets
import com.tormelin.component.systembar.removeOnApplyWindowInsetsListener
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.core.account.WalletApiEntity
import com.tormelin.moboshort.core.base.BaseBizActivity
import com.tormelin.moboshort.setLightSystemBar
import com.tormelin.moboshort.ui.pay.RechargeCenterActivity
import com.tormelin.moboshort.ui.purchaserecord.BonusRecordActivity
import com.tormelin.moboshort.ui.unlockrecord.UnlockRecordActivity

class WalletActivity : BaseBizActivity(), View.OnClickListener {

    lateinit var rootView: View
    lateinit var bonusValueView: TextView
    lateinit var coinValueView: TextView
    lateinit var boundsRecordBtn: ViewGroup
    lateinit var unlockRecordBtn: ViewGroup
    lateinit var backBtn: View
    lateinit var rechargeBtn: View

    private val viewModel: WalletViewModel by lazy {
        getViewModel(WalletViewModel::class.java)
    }

    companion object {
        fun start(context: Context?) {
            // A null context makes start do nothing.
            val ctx = context ?: return
            ctx.startActivity(Intent(ctx, WalletActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        systemBar.setLightSystemBar()
        setContentView(R.layout.activity_wallet)
        // Views are bound before observing, because updateWalletInfo writes to these lateinit text
        // views.
        bindViews()
        observeWalletInfo()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the inset listener that bindViews attached to rootView.
        rootView.removeOnApplyWindowInsetsListener()
    }

    private fun bindViews() {
        rootView = findViewById<View>(R.id.rootView)
        backBtn = findViewById(R.id.backBtn)
        backBtn.setOnClickListener(this)
        unlockRecordBtn = findViewById(R.id.unlockRecordBtn)
        unlockRecordBtn.setOnClickListener(this)
        boundsRecordBtn = findViewById(R.id.boundsRecordBtn)
        boundsRecordBtn.setOnClickListener(this)

        coinValueView = findViewById(R.id.coinValueView)
        // Both balances start from the account manager's current values, so the screen shows
        // numbers before any reload finishes.
        coinValueView.text = CDAccountManager.walletInfo.coinStr
        bonusValueView = findViewById(R.id.bonusValueView)
        bonusValueView.text = CDAccountManager.walletInfo.bonusStr

        rechargeBtn = findViewById(R.id.rechargeBtn)
        rechargeBtn.setOnClickListener(this)

        // Pad the root view by the system bar insets
        rootView.doOnApplyWindowInsets { compat, _, _ ->
            rootView.setPadding(
                rootView.paddingLeft,
                compat.getTopSafeInsets().top,
                rootView.paddingRight,
                compat.getBottomSafeInsets().bottom,
            )
        }
    }

    /**
     * A null view or an unmatched id falls through without action.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.backBtn -> finish()
            R.id.unlockRecordBtn -> UnlockRecordActivity.start(this)
            R.id.boundsRecordBtn -> BonusRecordActivity.start(this)
            R.id.rechargeBtn -> RechargeCenterActivity.start(this)
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume refreshes the balances after returning from the recharge or
        // record screens.
        viewModel.loadWalletInfo()
    }

    private fun observeWalletInfo() {
        viewModel.getWalletLiveData().observe(this) {
            updateWalletInfo(it)
        }
    }

    private fun updateWalletInfo(walletInfo: WalletApiEntity) {
        coinValueView.text = walletInfo.coinStr
        bonusValueView.text = walletInfo.bonusStr
    }
}
