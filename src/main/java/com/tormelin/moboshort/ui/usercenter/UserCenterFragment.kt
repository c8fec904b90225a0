/*
 * Shows the user-center tab: the account header, coin and bonus balances, a rotating marquee of
 * active card and VIP entitlements, and a horizontal watch-history strip. Taps on these areas open
 * other screens. onViewCreated binds the views and listeners, paints cached account data, then
 * subscribes to the view model and the "userInfoUpdate" bus event. onResume asks the view model to
 * refresh user info, wallet and history, and those results come back through the observers into
 * bindUserInfo, updateWallet and the history adapter. Marquee flipping is stopped in onPause and
 * restarted in onResume only when more than one message is loaded.
 */
package com.tormelin.moboshort.ui.usercenter

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.updatePadding
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tormelin.component.systembar.doOnApplyWindowInsets
import com.tormelin.component.systembar.getTopSafeInsets
import com.tormelin.component.systembar.removeOnApplyWindowInsetsListener
import com.tormelin.moboshort.R
import com.tormelin.moboshort.SAEvent
import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.core.account.WalletApiEntity
import com.tormelin.moboshort.core.imageloader.loadImage
import com.tormelin.moboshort.core.util.dpToPxInt
import com.tormelin.moboshort.model.UserCenterMarqueeMsg
import com.tormelin.moboshort.model.UserCenterMarqueeType
import com.tormelin.moboshort.model.WatchHistoryItemEntity
import com.tormelin.moboshort.ui.customerservice.CustomerServiceActivity
import com.tormelin.moboshort.ui.language.LanguageActivity
import com.tormelin.moboshort.ui.login.LoginActivity
import com.tormelin.moboshort.ui.main.MainPageBaseFragment
import com.tormelin.moboshort.ui.mycommentlist.MyCommentListActivity
import com.tormelin.moboshort.ui.pay.RechargeCenterActivity
import com.tormelin.moboshort.ui.play.PlayVideoActivity
import com.tormelin.moboshort.ui.profile.ProfileActivity
import com.tormelin.moboshort.ui.setting.SettingActivity
import com.tormelin.moboshort.ui.wallet.WalletActivity
import com.tormelin.moboshort.ui.watchhistory.WatchHistoryActivity
import com.tormelin.moboshort.ui.widget.recyclerview.addSpaceItemDecoration
import com.tormelin.moboshort.util.AppBizUtil
import com.gongwen.marqueen.MarqueeView
import com.jeremyliao.liveeventbus.LiveEventBus

/**
 * All view fields are lateinit and assigned in onViewCreated, so touching them before that point
 * throws. The fragment itself is the click listener for every clickable view it registers.
 */
class UserCenterFragment : MainPageBaseFragment(), View.OnClickListener {
    lateinit var userInfoGroup: ViewGroup
    lateinit var rootView: View

    lateinit var nicknameView: TextView
    lateinit var accountView: TextView
    lateinit var avatarView: ImageView
    lateinit var userInfoMoreBtn: View
    lateinit var loginBtn: View
    lateinit var settingBtn: View

    lateinit var coinValueView: TextView
    lateinit var bonusValueView: TextView
    lateinit var rechargeBtn: View
    lateinit var marqueeView: MarqueeView<TextView, UserCenterMarqueeMsg>
    lateinit var marqueeFactory: UserCenterMarqueeFactory

    lateinit var historyRootView: View
    lateinit var watchHistoryRecyclerView: RecyclerView
    lateinit var watchHistoryAdapter: UserCenterWatchHistoryAdapter

    lateinit var myCommentsBtn: View
    lateinit var languageBtn: View
    lateinit var contactUsBtn: View

    lateinit var walletTitle: View
    lateinit var walletGroup: ViewGroup

    /**
     * Resolved on first access rather than at construction.
     */
    private val viewModel by lazy {
        getViewModel(UserCenterViewModel::class.java)
    }

    companion object {
        fun newInstance(): UserCenterFragment {
            val fragment = UserCenterFragment()
            return fragment
        }
    }

    /**
     * Reads the current CDAccountManager.userInfo snapshot; it is called at view creation and
     * again on every "userInfoUpdate" event.
     */
    private fun bindUserInfo() {
        val userInfo = CDAccountManager.userInfo
        nicknameView.text = userInfo.nickname
        accountView.text = AppBizUtil.getFormattedString(accountView.context, R.string.user_id, userInfo.account)
        avatarView.loadImage(userInfo.avatar)
        // The comparisons with true make a null flag count as false. For example, hasPwd = null
        // and isOfficial = false shows the login button, and the next line then hides the more
        // button, so exactly one of the two is visible.
        loginBtn.visibility = if (userInfo.hasPwd == true || userInfo.isOfficial == true) View.GONE else View.VISIBLE
        userInfoMoreBtn.visibility = if (loginBtn.visibility == View.VISIBLE) View.GONE else View.VISIBLE
    }

    fun getUserCenterViewModel(): UserCenterViewModel {
        return viewModel
    }

    /**
     * Builds the marquee list in a fixed order: VIP first, then sign-in cards in list order, then
     * the limited card. Only entries whose status is 1 are added.
     */
    fun updateWallet(walletApiEntity: WalletApiEntity) {
        coinValueView.text = walletApiEntity.coinStr
        bonusValueView.text = walletApiEntity.bonusStr
        val dataList = ArrayList<UserCenterMarqueeMsg>()
        // The null check comes first, so a missing VIP entity simply adds nothing.
        if (walletApiEntity.userVIPEntity != null && walletApiEntity.userVIPEntity.status == 1) {
            dataList.add(UserCenterMarqueeMsg(
                AppBizUtil.formatExpireTime(walletApiEntity.userVIPEntity.expireTime, true, true, true, false, false, false),
                UserCenterMarqueeType.VIP
            ))
        }
        val userSignInCardList = walletApiEntity.userSignInCardList
        userSignInCardList.forEach {
            if (it.status == 1) {
                dataList.add(UserCenterMarqueeMsg(
                    AppBizUtil.formatExpireTime(it.expireTime, true, true, true, false, false, false),
                    UserCenterMarqueeType.SIGN_IN_CARD
                ))
            }
        }
        if (walletApiEntity.userLimitedCardEntity != null && walletApiEntity.userLimitedCardEntity.status == 1) {
            dataList.add(UserCenterMarqueeMsg(
                walletApiEntity.userLimitedCardEntity.effectiveTimeDesc,
                UserCenterMarqueeType.LIMITED_CARD
            ))
        }
        // With an empty list the marquee is hidden. With one message it shows but stays still. For
        // example, an active VIP plus one active sign-in card gives 2 messages, so flipping
        // starts, and the isFlipping check keeps an already running marquee from being restarted
        // on every wallet update.
        marqueeFactory.setData(dataList)
        marqueeView.visibility = if (dataList.isNotEmpty()) View.VISIBLE else View.GONE
        if (dataList.size > 1) {
            if (!marqueeView.isFlipping) {
                marqueeView.startFlipping()
            }
        } else {
            marqueeView.stopFlipping()
        }
    }

    override fun getNavigationBarColor(): Int {
        return Color.WHITE
    }

    /**
     * Dispatches on the clicked view's id. A null view or an id not listed here does nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.userInfoGroup -> {
                ProfileActivity.start(context)
            }
            R.id.historyRootView -> {
                WatchHistoryActivity.start(context)
            }
            R.id.loginBtn -> {
                LoginActivity.start(context)
            }
            R.id.settingBtn -> {
                SettingActivity.start(context)
            }
            R.id.walletGroup -> {
                WalletActivity.start(context)
            }
            R.id.rechargeBtn -> {
                RechargeCenterActivity.start(context)
            }
            R.id.myCommentsBtn -> {
                MyCommentListActivity.start(context)
            }
            R.id.languageBtn -> {
                LanguageActivity.start(context)
            }
            R.id.contactUsBtn -> {
                // Passes a fixed identifier together with the localized help-center title.
                CustomerServiceActivity.start(context, "0000000001", getString(R.string.helpcenter))
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_user_center, container, false)
    }

    /**
     * Drops the insets listener installed in onViewCreated so that it does not outlive this view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        rootView.removeOnApplyWindowInsetsListener()
    }

    /**
     * Stops the marquee animation while the tab is not in the foreground; onResume restarts it.
     */
    override fun onPause() {
        marqueeView.stopFlipping()
        super.onPause()
    }

    /**
     * System bar styling is reapplied on every resume so the status bar text and navigation bar
     * are dark-on-white whenever this tab returns to view.
     */
    override fun onResume() {
        super.onResume()
        getSystemBar().setStatusBarTextColorDark(true)
        getSystemBar().setNavigationBarColor(getNavigationBarColor())
        getSystemBar().setNavigationBarTextColorDark(true)

        // These refreshes do not return data here. Their results reach the screen through the
        // observers registered in observeLiveData.
        getUserCenterViewModel().refreshUserInfo()
        getUserCenterViewModel().refreshWallet()
        getUserCenterViewModel().refreshWatchHistory()

        // Restarts flipping from the data already held by the factory. Null data counts as 0, so
        // flipping restarts only when at least 2 messages are loaded.
        if ((marqueeFactory.getData()?.size ?: 0) > 1) {
            marqueeView.startFlipping()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        rootView = view.findViewById(R.id.rootView)
        userInfoGroup = view.findViewById(R.id.userInfoGroup)
        userInfoGroup.setOnClickListener(this)
        nicknameView = view.findViewById(R.id.nicknameView)
        accountView = view.findViewById(R.id.accountView)
        settingBtn = view.findViewById(R.id.settingBtn)
        settingBtn.setOnClickListener(this)
        loginBtn = view.findViewById(R.id.loginBtn)
        loginBtn.setOnClickListener(this)
        userInfoMoreBtn = view.findViewById(R.id.userInfoMoreBtn)
        avatarView = view.findViewById(R.id.avatarView)
        coinValueView = view.findViewById(R.id.coinValueView)
        // Seeds the balances from the cached wallet so numbers appear before refreshWallet
        // delivers new data.
        coinValueView.text = CDAccountManager.walletInfo.coinStr
        bonusValueView = view.findViewById(R.id.bonusValueView)
        bonusValueView.text = CDAccountManager.walletInfo.bonusStr
        rechargeBtn = view.findViewById(R.id.rechargeBtn)
        rechargeBtn.setOnClickListener(this)
        marqueeView = view.findViewById(R.id.marqueeView)
        // The factory must be created here because updateWallet and onResume read marqueeFactory.
        marqueeFactory = UserCenterMarqueeFactory(view.context)
        marqueeView.setMarqueeFactory(marqueeFactory)

        historyRootView = view.findViewById(R.id.historyRootView)
        historyRootView.setOnClickListener(this)
        watchHistoryRecyclerView = view.findViewById(R.id.watchHistoryRecyclerView)

        myCommentsBtn = view.findViewById(R.id.myCommentsBtn)
        myCommentsBtn.setOnClickListener(this)
        languageBtn = view.findViewById(R.id.languageBtn)
        languageBtn.setOnClickListener(this)
        contactUsBtn = view.findViewById(R.id.contactUsBtn)
        contactUsBtn.setOnClickListener(this)

        walletTitle = view.findViewById(R.id.walletTitle)
        walletGroup = view.findViewById(R.id.walletGroup)
        walletGroup.setOnClickListener(this)

        watchHistoryRecyclerView.layoutManager = LinearLayoutManager(view.context, LinearLayoutManager.HORIZONTAL, false)
        // The history strip scrolls horizontally with an 11dp gap between items.
        watchHistoryRecyclerView.addSpaceItemDecoration(11.dpToPxInt(), 0)
        watchHistoryAdapter = UserCenterWatchHistoryAdapter()
        watchHistoryRecyclerView.adapter = watchHistoryAdapter
        // Only items whose publishStatus is 1 open the player. A failed cast gives null and is
        // ignored too.
        watchHistoryAdapter.setOnItemClickListener { _, _, position ->
            val item = watchHistoryAdapter.getItem(position) as? WatchHistoryItemEntity
            if (item != null && item.publishStatus == 1) {
                PlayVideoActivity.startPlayVideo(watchHistoryAdapter.context,
                    item.seriesId,
                    watchSourcePage = SAEvent.playEvent,
                    watchSourceWidget = SAEvent.playSourceEvent)
            }
        }

        // Pads the root by the top safe inset so the content clears the status bar; onDestroyView
        // removes this listener.
        rootView.doOnApplyWindowInsets { insets, _, _ ->
            rootView.updatePadding(top = insets.getTopSafeInsets().top)
        }

        // Runs after every view is bound, because both calls write into those views.
        bindUserInfo()
        observeLiveData()
    }

    private fun observeLiveData() {
        // Each observer is tied to viewLifecycleOwner, so it stops when the view is destroyed and
        // is registered afresh with a recreated view.
        LiveEventBus.get<Unit>("userInfoUpdate").observe(viewLifecycleOwner) {
            bindUserInfo()
        }
        getUserCenterViewModel().watchHistoryData().observe(viewLifecycleOwner) {
            // A null or empty list hides the strip, but the list is still submitted so the
            // adapter's contents match what the view model holds.
            if (!it.isNullOrEmpty()) {
                watchHistoryRecyclerView.visibility = View.VISIBLE
            } else {
                watchHistoryRecyclerView.visibility = View.GONE
            }
            watchHistoryAdapter.submitList(it)
        }
        getUserCenterViewModel().walletData().observe(viewLifecycleOwner) {
            updateWallet(it)
        }
    }
}
