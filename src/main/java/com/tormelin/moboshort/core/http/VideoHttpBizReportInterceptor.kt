/*
 * Records failed API calls without changing their outcome. A report is sent for an IOException, a
 * missing response or an HTTP code of 400 or more; the original exception is then rethrown, or the
 * response is returned unchanged. Other exception types pass through without a report.
 */
package com.tormelin.moboshort.core.http

import com.tormelin.moboshort.core.biz.SensorsDataHelper

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

/**
 * 接口业务错误埋点
 */
class VideoHttpBizReportInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        var response: Response? = null
        var exception: IOException? = null
        try {
            response = chain.proceed(request)
        } catch (e: IOException) {
            e.printStackTrace()
            exception = e
        }
        if (exception != null || response == null || response.code >= 400) {
            SensorsDataHelper.reportHttpApiErrorAsync(request, response, exception)
        }
        if (exception != null) {
            throw exception
        } else if (response == null) {
            throw IOException()
        }
        return response
    }
}
