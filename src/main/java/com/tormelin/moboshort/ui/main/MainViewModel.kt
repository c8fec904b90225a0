package com.tormelin.moboshort.ui.main

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.tormelin.component.architecture.BaseViewModel
import com.tormelin.component.architecture.livedata.MutableUnPeekLiveData
import com.tormelin.moboshort.core.CDApplication
import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.core.biz.CDConfigs
import com.tormelin.moboshort.core.http.VideoHttpRequest
import com.tormelin.moboshort.model.PopActivityApiEntity
import com.tormelin.moboshort.model.WatchHistoryItemEntity
import com.tormelin.moboshort.push.PushManager
import com.tormelin.moboshort.repository.BonusRepository
import com.tormelin.moboshort.repository.PayRepository
import com.tormelin.moboshort.repository.SearchRepository
import com.tormelin.moboshort.repository.UserRepository

/**
 * The main screen's data: the latest watched series for the store's "recent watch" bar, the
 * account, wallet and bonus state the tabs read, the search hot list, the marketing pop-up, and
 * the notification permission checks.
 */
class MainViewModel : BaseViewModel() {

    val watchHistoryLiveData = MutableLiveData<WatchHistoryItemEntity?>()
    val searchHotListLiveData = MutableLiveData<ArrayList<String>>()

    private val popActivityLiveData = MutableUnPeekLiveData<PopActivityApiEntity>()
    private val notificationPermissionCheckedLiveData = MutableUnPeekLiveData<Boolean>()
    private val requestNotificationPermissionLiveData = MutableUnPeekLiveData<Boolean>()

    // Set before the activity is rebuilt: this view model outlives it and keeps its data
    private var recreating = false

    // The notification state last reported to the server in this process
    private var reportedNotifyEnabled: Boolean? = null

    fun popActivityLiveData(): LiveData<PopActivityApiEntity> = popActivityLiveData

    fun notificationPermissionChecked(): LiveData<Boolean> = notificationPermissionCheckedLiveData

    fun requestNotificationPermissionLiveData(): LiveData<Boolean> = requestNotificationPermissionLiveData

    fun prepareRecreate(isRecreate: Boolean) {
        recreating = isRecreate
    }

    /** The app has no first-run guide screen. */
    fun showGuide(): Boolean = false

    fun loadHomeData() {
        // A rebuilt activity keeps what this view model already holds
        if (recreating) {
            recreating = false
            return
        }
        refreshWatchHistory()
    }

    fun refreshWatchHistory() {
        launchOnIO {
            val response = UserRepository.getInstance().getWatchHistory(1, 1)
            if (response.isSuccess) {
                watchHistoryLiveData.postValue(response.data?.watchHistoryList?.firstOrNull())
            }
        }
    }

    fun refreshUserInfo() {
        launchOnIO {
            CDAccountManager.refreshUserInfo()
        }
    }

    fun loadSearchHints() {
        launchOnIO {
            val response = SearchRepository().getSearchKeyAndHotList()
            val keys = response?.data?.keyList
            if (response?.isSuccess == true && !keys.isNullOrEmpty()) {
                searchHotListLiveData.postValue(keys)
            }
        }
    }

    /** The wallet: the balances and the card expiries that the user centre's marquee shows. */
    fun loadMarquee() {
        launchOnIO {
            CDAccountManager.getWalletInfo()
        }
    }

    /** The bonus page; BonusRepository keeps it for the check-in badges and tells the bonus centre. */
    fun loadBonusCenter() {
        launchOnIO {
            BonusRepository().getBonusPage()
        }
    }

    /** Coming back to the main screen: account, wallet, bonus and watch history may have changed. */
    fun resumeRefresh() {
        refreshUserInfo()
        loadMarquee()
        loadBonusCenter()
        refreshWatchHistory()
    }

    /** The marketing pop-up, asked for once the notification reminder is out of the way. */
    fun refreshOnResume() {
        launchOnIO {
            val response = PayRepository.getInstance().getPopActivity()
            val data = response.data
            if (!response.isSuccess || data?.activityResource == null) return@launchOnIO
            // An activity pop-up shows its image from the pop-up cache
            val item = data.activityResource.activityItem
            if (item != null && item.imgSrc.isNotBlank() &&
                !VideoHttpRequest.downloadFileSafe(item.imgSrc, item.getPopActivityCacheFilePath())
            ) return@launchOnIO
            popActivityLiveData.postValue(data)
        }
    }

    /**
     * The first-start notification check: below Android 13 disabled notifications get the
     * reminder dialog; from 13 on a missing permission is asked for by the system (the activity
     * does it 5 s later). Either way the answer says whether a reminder is shown.
     */
    fun checkNotificationPermission() {
        CDConfigs.setInitDone(true)
        val context = CDApplication.appContext
        val needsPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        if (needsPermission) {
            requestNotificationPermissionLiveData.value = true
            notificationPermissionCheckedLiveData.value = false
        } else {
            notificationPermissionCheckedLiveData.value = !NotificationManagerCompat.from(context).areNotificationsEnabled()
        }
    }

    /** Tells the server whether notifications are on, whenever that differs from what it was told. */
    fun syncNotificationPermission() {
        val enabled = NotificationManagerCompat.from(CDApplication.appContext).areNotificationsEnabled()
        if (enabled == reportedNotifyEnabled) return
        reportedNotifyEnabled = enabled
        launchOnIO {
            val response = PushManager.reportPushNotifyEnable(enabled)
            if (!response.isSuccess) reportedNotifyEnabled = null
        }
    }
}
