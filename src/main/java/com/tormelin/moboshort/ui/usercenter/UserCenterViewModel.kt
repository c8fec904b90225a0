package com.tormelin.moboshort.ui.usercenter

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.tormelin.component.architecture.BaseViewModel
import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.core.account.WalletApiEntity
import com.tormelin.moboshort.model.WatchHistoryItemEntity
import com.tormelin.moboshort.repository.UserRepository

/**
 * The user centre tab's data: the account (CDAccountManager posts "userInfoUpdate" when it
 * changes), the wallet with its cards, and the first page of the watch history.
 */
class UserCenterViewModel : BaseViewModel() {

    private val watchHistoryLiveData = MutableLiveData<List<WatchHistoryItemEntity>?>()
    private val walletLiveData = MutableLiveData<WalletApiEntity>()

    fun watchHistoryData(): LiveData<List<WatchHistoryItemEntity>?> = watchHistoryLiveData

    fun walletData(): LiveData<WalletApiEntity> = walletLiveData

    fun refreshUserInfo() {
        launchOnIO {
            CDAccountManager.refreshUserInfo()
        }
    }

    /** A failed fetch posts nothing: the tab keeps the balances it shows. */
    fun refreshWallet() {
        launchOnIO {
            val response = CDAccountManager.getWalletInfo()
            val wallet = response.data
            if (response.isSuccess && wallet != null) {
                walletLiveData.postValue(wallet)
            }
        }
    }

    fun refreshWatchHistory() {
        launchOnIO {
            val response = UserRepository.getInstance().getWatchHistory(1)
            if (response.isSuccess) {
                watchHistoryLiveData.postValue(response.data?.watchHistoryList)
            }
        }
    }
}
