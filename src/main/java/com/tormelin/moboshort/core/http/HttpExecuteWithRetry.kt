package com.tormelin.moboshort.core.http

import com.tormelin.moboshort.core.account.CDAccountManager
import kotlin.coroutines.cancellation.CancellationException

/**
 * 带有重试机制 判断 登录态过期
 * true 自动刷新token再重试请求接口 false 不需要刷新token再尝试网络请求
 */
internal suspend fun <T> httpExecuteWithRetry(
    requestApiCall: suspend () -> VideoHttpResponse<T>,
    needRetryWhenTokenError: Boolean
): VideoHttpResponse<T> {
    // Any exception other than cancellation, from the gateway check, the request or the token
    // refresh, comes back as a response carrying it instead of being thrown.
    return try {
        // 网关初始化失败 按失败处理
        if (!VideoHttpRequest.checkGateway()) {
            return VideoHttpResponse(
                code = VideoHttpStatusCode.GATEWAY_INIT_FAILED.code,
                error = VideoHttpException(VideoHttpStatusCode.GATEWAY_INIT_FAILED)
            )
        }
        // 记录之前的token用于后续刷新token的情况
        val tokenBeforeRequest = CDAccountManager.userInfo.token
        // 发起网络请求
        val requestResponse = requestApiCall()
        // On JWT_ERROR or TOKEN_EXPIRES the token is refreshed once and the request is retried
        // with retry off, so at most two calls are made. Other codes come back unchanged.
        if (requestResponse == null) {
            // 网络请求 返回值为空异常 （正常情况下应该走不到）
            VideoHttpResponse(
                code = VideoHttpStatusCode.PARSE_RESPONSE_ERROR.code,
                error = VideoHttpException(VideoHttpStatusCode.PARSE_RESPONSE_ERROR)
            )
        } else if (requestResponse.code == VideoHttpStatusCode.SUCCESS.code) {
            // 请求结果 成功
            requestResponse
        } else if (requestResponse.code == VideoHttpStatusCode.JWT_ERROR.code || requestResponse.code == VideoHttpStatusCode.TOKEN_EXPIRES.code) {
            // 该token已无效
            // 刷新token
            if (needRetryWhenTokenError && VideoHttpRequest.updateToken(tokenBeforeRequest)) {
                // 刷新token成功 重试一次接口请求
                VideoHttpRequest.httpExecute(false, requestApiCall)
            } else {
                // 不重试或刷新token失败 error
                requestResponse.copy(
                    error = VideoHttpException(VideoHttpStatusCode.fromCode(requestResponse.code), requestResponse.message)
                )
            }
        } else {
            // 其他错误
            requestResponse
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // 网络请求 代码异常
        VideoHttpResponse(error = e)
    }
}
