/*
 * Wraps the bonus API, sign-in and bonus-page fetch, with each request run through
 * VideoHttpRequest.httpExecuteWithRetry. The service proxy is built lazily on first use and shared
 * by later calls. A successful bonus-page response with non-null data is saved through
 * AppBizDataManager and then posted on the "updateBonusCenterData" event, so listeners get the
 * same payload that was stored.
 */
package com.tormelin.moboshort.repository

import com.tormelin.moboshort.core.http.VideoHttpRequest
import com.tormelin.moboshort.core.http.VideoHttpResponse
import com.tormelin.moboshort.model.BonusApiEntity
import com.tormelin.moboshort.model.SignInResultApiEntity
import com.tormelin.moboshort.repository.service.BonusApiService
import com.jeremyliao.liveeventbus.LiveEventBus
import kotlin.LazyThreadSafetyMode

class BonusRepository {

    /**
     * The SYNCHRONIZED mode means that threads racing on first access get a single service
     * instance.
     */
    private val apiServiceLazy: Lazy<BonusApiService> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        createApiService()
    }

    /**
     * 签到
     */
    suspend fun signIn(index: Int, version: Int, taskId: String): VideoHttpResponse<SignInResultApiEntity> {
        // The three arguments become top-level keys of the request body, for example index 3,
        // version 1 and taskId "t1".
        val bizParamMap = HashMap<String, Any>()
        bizParamMap["index"] = index
        bizParamMap["version"] = version
        bizParamMap["taskId"] = taskId
        return VideoHttpRequest.httpExecuteWithRetry {
            getApiService().signIn(VideoHttpRequest.createRequestBody(bizParamMap))
        }
    }

    private fun getApiService(): BonusApiService {
        return apiServiceLazy.value
    }

    /**
     * 获取福利页面
     */
    suspend fun getBonusPage(): VideoHttpResponse<BonusApiEntity> {
        return VideoHttpRequest.httpExecuteWithRetry {
            getApiService().getSignInList(VideoHttpRequest.createRequestBody())
        }.also { response ->
            if (response.isSuccess && response.data != null) {
                // 如果接口请求成功, 保存数据并通知福利中心更新
                AppBizDataManager.saveBonusData(response.data)
                // This runs only after the save, so a listener that reads the stored bonus data
                // sees the new value.
                LiveEventBus.get<BonusApiEntity>("updateBonusCenterData").post(response.data)
            }
        }
    }

    companion object {
        private fun createApiService(): BonusApiService {
            return VideoHttpRequest.getApiService(BonusApiService::class.java)
        }
    }
}
