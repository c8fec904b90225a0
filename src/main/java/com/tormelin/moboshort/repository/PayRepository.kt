/*
 * Exposes the payment and promotion endpoints of PayApiService through a single shared repository.
 * Each suspend method puts its arguments into a string-keyed map and turns that map into a request
 * body with VideoHttpRequest.createRequestBody. It passes the service call to
 * VideoHttpRequest.httpExecuteWithRetry and returns the resulting VideoHttpResponse unchanged. The
 * service proxy is built lazily on first use and reused by every later call.
 */
package com.tormelin.moboshort.repository

import com.tormelin.moboshort.core.biz.OperationItem
import com.tormelin.moboshort.core.http.VideoHttpRequest
import com.tormelin.moboshort.core.http.VideoHttpResponse
import com.tormelin.moboshort.model.BulkBuyApiEntity
import com.tormelin.moboshort.model.GoodsConfigApiEntity
import com.tormelin.moboshort.model.HalfPayApiEntity
import com.tormelin.moboshort.model.OpenScreenApiEntity
import com.tormelin.moboshort.model.PayApiEntity
import com.tormelin.moboshort.model.PopActivityApiEntity
import com.tormelin.moboshort.model.ReturnRechargeApiEntity
import com.tormelin.moboshort.repository.service.PayApiService

class PayRepository private constructor() {
    companion object {

        @Volatile
        private var instance: PayRepository? = null

        fun getInstance(): PayRepository {
            return instance ?: synchronized(this) {
                instance ?: PayRepository().also { instance = it }
            }
        }

        // 初始化方法
        private fun createApiService(): PayApiService {
            return VideoHttpRequest.getApiService(PayApiService::class.java)
        }
    }

    /**
     * SYNCHRONIZED mode runs getApiService at most once per repository, unless it throws, even
     * when several coroutines read payApiService at the same time on first use. Later reads return
     * the cached proxy.
     */
    private val payApiServiceLazy: Lazy<PayApiService> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        createApiService()
    }

    private val payApiService: PayApiService
        get() = payApiServiceLazy.value

    /**
     * The payInfo string is sent unchanged under the key "payInfo". The response data is typed
     * Any, so callers get no typed payload.
     */
    suspend fun reportPayOrderInfo(payInfo: String): VideoHttpResponse<Any> {
        val map = hashMapOf<String, Any>().apply {
            put("payInfo", payInfo)
        }
        return VideoHttpRequest.httpExecuteWithRetry {
            payApiService.reportPayOrderInfo(VideoHttpRequest.createRequestBody(map))
        }
    }

    /**
     * 获取召回充值推荐
     */
    suspend fun getReturnRechargeRecommend(seriesId: Long): VideoHttpResponse<ReturnRechargeApiEntity> {
        val map = hashMapOf<String, Any>().apply {
            put("seriesId", seriesId)
        }
        return VideoHttpRequest.httpExecuteWithRetry {
            payApiService.backRecommend(VideoHttpRequest.createRequestBody(map))
        }
    }

    /**
     * Endpoints that take no parameters still send a body, built from an empty map, rather than no
     * body. getPayChargeConfig, getOpenSplashADConfig and getGoodsConfig follow the same pattern.
     */
    suspend fun getPopActivity(): VideoHttpResponse<PopActivityApiEntity> {
        return VideoHttpRequest.httpExecuteWithRetry {
            payApiService.popUpWin(
                VideoHttpRequest.createRequestBody(hashMapOf<String, Any>())
            )
        }
    }

    suspend fun getPlayVideoPageResource(seriesId: Long): VideoHttpResponse<OpenScreenApiEntity> {
        val map = hashMapOf<String, Any>().apply {
            put("seriesId", seriesId)
        }
        return VideoHttpRequest.httpExecuteWithRetry {
            payApiService.playPageResourceBit(VideoHttpRequest.createRequestBody(map))
        }
    }

    suspend fun getPayChargeConfig(): VideoHttpResponse<PayApiEntity> {
        return VideoHttpRequest.httpExecuteWithRetry {
            payApiService.payChargeConfig(
                VideoHttpRequest.createRequestBody(hashMapOf<String, Any>())
            )
        }
    }

    suspend fun getOpenSplashADConfig(): VideoHttpResponse<OpenScreenApiEntity> {
        return VideoHttpRequest.httpExecuteWithRetry {
            payApiService.openScreen(
                VideoHttpRequest.createRequestBody(hashMapOf<String, Any>())
            )
        }
    }

    suspend fun getHalfPayConfig(
        seriesId: Long,
        episPrice: Long,
        episNum: Int,
        isPlayAhead: Boolean
    ): VideoHttpResponse<HalfPayApiEntity> {
        // The price argument is sent under the key "episValue", not under a name matching
        // episPrice.
        val map = hashMapOf<String, Any>().apply {
            put("episValue", episPrice)
            put("seriesId", seriesId)
            put("episNum", episNum)
            // isPlayAhead is added only when it is true. A false value leaves the key out of the
            // map instead of sending false, so the server sees exactly three keys in that case.
            if (isPlayAhead) {
                put("isPlayAhead", isPlayAhead)
            }
        }
        return VideoHttpRequest.httpExecuteWithRetry {
            payApiService.payPageConfig(VideoHttpRequest.createRequestBody(map))
        }
    }


    suspend fun getGoodsConfig(): VideoHttpResponse<GoodsConfigApiEntity> {
        return VideoHttpRequest.httpExecuteWithRetry {
            payApiService.goodsConfig(
                VideoHttpRequest.createRequestBody(hashMapOf<String, Any>())
            )
        }
    }

    suspend fun getBulkBuyConfig(
        seriesId: Long,
        episNum: Int
    ): VideoHttpResponse<BulkBuyApiEntity> {
        // Builds a two-key map, for example {"episNum": 10, "seriesId": 42}, for the batch
        // purchase request.
        val map = hashMapOf<String, Any>().apply {
            put("episNum", episNum)
            put("seriesId", seriesId)
        }
        return VideoHttpRequest.httpExecuteWithRetry {
            payApiService.batchPurchase(VideoHttpRequest.createRequestBody(map))
        }
    }

    suspend fun exposureActivityPayGearCount(
        strategyId: String,
        activityZoneId: String,
        goodsOptionId: String,
    ): VideoHttpResponse<OpenScreenApiEntity> {
        // The three ids are sent as given, with no blank check, which differs from the optional
        // fields in activityPositionCount.
        val map = hashMapOf<String, Any>().apply {
            put("strategyId", strategyId)
            put("activityZoneId", activityZoneId)
            put("goodsOptionId", goodsOptionId)
        }
        return VideoHttpRequest.httpExecuteWithRetry {
            payApiService.gearCount(VideoHttpRequest.createRequestBody(map))
        }
    }

    suspend fun activityPositionCount(
        operationItem: OperationItem,
        eventType: Int
    ): VideoHttpResponse<Any> {
        // positionId, exposeType and eventType are always sent. activityId and strategyId are
        // optional.
        val map = hashMapOf<String, Any>().apply {
            put("positionId", operationItem.positionId)
            put("exposeType", operationItem.exposeType)
            put("eventType", eventType)
            // isNullOrBlank drops null, empty and whitespace-only values, so an activityId of ""
            // or "  " leaves the key out of the request entirely.
            if (!operationItem.activityId.isNullOrBlank()) {
                put("activityId", operationItem.activityId)
            }
            if (!operationItem.strategyId.isNullOrBlank()) {
                put("strategyId", operationItem.strategyId)
            }
        }
        return VideoHttpRequest.httpExecuteWithRetry {
            payApiService.positionCount(VideoHttpRequest.createRequestBody(map))
        }
    }

}
