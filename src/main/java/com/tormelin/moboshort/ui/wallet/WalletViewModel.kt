/*
 * Fetches wallet balances on an IO coroutine and publishes them through a live data object that
 * WalletActivity observes.
 */
package com.tormelin.moboshort.ui.wallet

import com.tormelin.component.architecture.BaseViewModel
import com.tormelin.component.architecture.livedata.MutableUnPeekLiveData
import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.core.account.WalletApiEntity

class WalletViewModel : BaseViewModel() {

    private val walletLiveData = MutableUnPeekLiveData<WalletApiEntity>()

    fun loadWalletInfo() {
        launchOnIO {
            val result = CDAccountManager.getWalletInfo()
            // A failed result posts nothing, so observers keep the last balances shown; postValue
            // is used because this runs off the main thread.
            if (result.isSuccess) {
                walletLiveData.postValue(result.data)
            }
        }
    }

    fun getWalletLiveData(): MutableUnPeekLiveData<WalletApiEntity> {
        return walletLiveData
    }
}
