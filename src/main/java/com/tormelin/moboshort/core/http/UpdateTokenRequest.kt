package com.tormelin.moboshort.core.http

import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.core.account.CDAccountRepository
import kotlinx.coroutines.sync.withLock

/**
 * Refreshes the token that the server refused, once for all requests that were refused with it:
 * true when a new token is in place, either from this refresh or from one made while waiting.
 */
internal suspend fun updateTokenRequest(currentToken: String): Boolean {
    return VideoHttpRequest.tokenMutex.withLock {
        if (CDAccountManager.userInfo.token != currentToken) {
            return@withLock true
        }
        val response = CDAccountRepository.getInstance().updateToken()
        val refreshTokenEntity = response.data
        if (response.isSuccess && refreshTokenEntity != null && refreshTokenEntity.token.isNotBlank()) {
            CDAccountManager.updateToken(refreshTokenEntity)
            true
        } else {
            false
        }
    }
}
