/*
 * Sends analytics events through an ISensorsDataModuleService that initialize obtains from
 * CDRouter and then configures with logging, a server address and an anonymous id. Until
 * initialize stores a non-null service, every report call finds a null field and does nothing.
 * Most report methods pass their arguments through, or build a parameter map first, and launch the
 * send on ioScope, so callers return at once. Network failures are sorted into three cases and
 * routed into reportAppClientBiz. The operation-position and ad methods each build a fixed key set
 * and then call reportEvent.
 */
package com.tormelin.moboshort.core.biz

import android.content.Context
import com.tormelin.component.architecture.KtCoroutineUtil
import com.tormelin.component.router.CDRouter
import com.tormelin.component.router.biz.ISensorsDataModuleService
import com.tormelin.moboshort.core.util.DebugUtil
import kotlinx.coroutines.launch
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * SensorsData 辅助类
 * 使用 ISensorsDataModuleService 进行上报
 */
object SensorsDataHelper {

    /**
     * Null until initialize stores a non-null router result. Each launched coroutine reads this
     * field when the coroutine runs, not when the report method was called.
     */
    private var sensorsDataService: ISensorsDataModuleService? = null
    /**
     * Every launched report in this object runs on this one scope. initialize and ensureProperties
     * run on the caller's thread instead.
     */
    private val ioScope = KtCoroutineUtil.ioCoroutineScope("SensorsDataHelper")
    /**
     * Only initialize sets this, from getAnonymousId, with a null result turned into an empty
     * string. It keeps its initial value if initialize is never called or throws before reaching
     * that step.
     */
    var anonymousId: String = ""
        private set

    /**
     * 上报检测到新版本
     */
    fun reportUpgrade(
        oldVersionName: String,
        oldVersionCode: String,
        newVersionName: String,
        newVersionCode: String
    ) {
        // The four version strings are forwarded unchanged, and the method returns before the
        // report is sent.
        ioScope.launch {
            sensorsDataService?.reportUpgrade(
                oldVersionName,
                oldVersionCode,
                newVersionName,
                newVersionCode
            )
        }
    }

    /**
     * 请求信息，当前固定返回空字符串
     */
    fun buildRequestInfo(request: Request): String {
        return ""
    }

    /**
     * 异步上报登录信息
     * userId 为空白或 "0" 不上报
     */
    fun reportLogin(userId: String) {
        // A blank id such as "  " or the literal "0" is dropped right away, before any coroutine
        // is launched.
        if (userId.isBlank() || userId == "0") return

        ioScope.launch {
            sensorsDataService?.reportLogin(userId)
        }
    }

    /**
     * 异步上报异常
     */
    fun reportHttpApiErrorAsync(
        request: Request,
        response: Response?,
        exception: Exception?
    ) {
        // The whole classification runs inside the coroutine, so the stack trace is formatted off
        // the caller's thread. Any exception raised in here is discarded by the catch at the end.
        ioScope.launch {
            try {
                // An exception takes priority: when one is present, the response is never
                // examined, even if it is non-null.
                if (exception != null) {
                    val errorMsg = DebugUtil.getStackTraceString(exception)
                    // 忽略普通取消异常
                    if (!errorMsg.contains("java.io.IOException: Canceled")) {
                        val map = hashMapOf<String, Any>().apply {
                            put("bizUrl", request.url.toString())
                        }
                        reportAppClientBiz(
                            "NetworkError",
                            errorMsg,
                            buildRequestInfo(request),
                            "",
                            "",
                            map
                        )
                    }
                } else {
                    // Without an exception there are three cases: no response, a status of 400 or
                    // higher, or a status below 400. The last case reports nothing, so a 200 or
                    // 304 is ignored while a 404 or 500 is reported.
                    when {
                        response == null -> {
                            val map = hashMapOf<String, Any>().apply {
                                put("bizUrl", request.url.toString())
                            }
                            reportAppClientBiz(
                                "NetworkError",
                                "接口请求响应为空",
                                buildRequestInfo(request),
                                "",
                                "",
                                map
                            )
                        }

                        // This branch is reached only with a non-null response, because the branch
                        // above handles null. The smart cast lets response.code be read directly.
                        response.code >= 400 -> {
                            val map = hashMapOf<String, Any>().apply {
                                put("bizUrl", request.url.toString())
                                // The code is stored as an Int, so the custom map carries the
                                // numeric status, for example 503, next to the URL.
                                put("bizErrorCode", response.code)
                            }
                            // reportAppClientBiz launches its own coroutine, so the actual send
                            // happens in a second coroutine on the same scope.
                            reportAppClientBiz(
                                "NetworkError",
                                "接口请求失败",
                                buildRequestInfo(request),
                                "",
                                "",
                                map
                            )
                        }
                    }
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * 通用事件上报（异步）
     */
    fun reportEvent(eventName: String, paramsMap: Map<String, Any?>) {
        // The map reference is captured as it is, without being copied here. If a caller changes a
        // mutable map after this call returns, the change may show up in what is sent.
        ioScope.launch {
            sensorsDataService?.reportEvent(eventName, paramsMap)
        }
    }

    /**
     * JSONObject 形式的事件上报（异步）
     */
    internal fun reportEvent(
        eventName: String,
        eventObject: JSONObject
    ) {
        // This follows the same route as the map overload but passes a JSONObject. It is internal,
        // so only this module can call it.
        ioScope.launch {
            sensorsDataService?.reportEvent(
                eventName,
                eventObject
            )
        }
    }

    /**
     * 客户端业务上报（异步）
     */
    fun reportAppClientBiz(
        bizType: String,
        bizMsg: String = "",
        bizContent: String = "",
        bizReferer: String = "",
        bizInPageOperation: String = "",
        customBizParamMap: HashMap<String, Any>? = null
    ) {
        // Unlike reportEvent, the service call is wrapped in a catch of Throwable. Errors thrown
        // by the service are therefore discarded inside the coroutine.
        ioScope.launch {
            try {
                sensorsDataService?.reportAppClientBiz(
                    bizType,
                    bizMsg,
                    bizContent,
                    bizReferer,
                    bizInPageOperation,
                    customBizParamMap
                )
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * 以异常堆栈作为 bizMsg 的客户端业务上报（异步）
     */
    internal fun reportAppClientBizException(
        throwable: Throwable,
        bizType: String,
        bizContent: String,
        bizReferer: String,
        bizInPageOperation: String,
        customBizParamMap: HashMap<String, Any>?
    ) {
        // The trace is formatted inside this coroutine and becomes bizMsg. reportAppClientBiz then
        // launches a further coroutine to send it.
        ioScope.launch {
            try {
                val stackTrace = DebugUtil.getStackTraceString(throwable)
                reportAppClientBiz(
                    bizType,
                    stackTrace,
                    bizContent,
                    bizReferer,
                    bizInPageOperation,
                    customBizParamMap
                )
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * 在 IO 协程中执行上报
     */
    private fun executeReportAsync(block: () -> Unit) {
        ioScope.launch {
            block()
        }
    }

    /**
     * 运营位曝光埋点（异步）
     */
    fun reportOperationPositionExposure(
        pageId: String,
        pageName: String,
        elementId: String? = null,
        elementName: String? = null,
        elementType: Int? = null,
        elementContent: String = "",
        operationItem: OperationItem? = null
    ) {
        // Only page_id and page_name are always present. element_content is added only when it is
        // non-blank, and each nullable element field only when it is non-null.
        val map = hashMapOf<String, Any?>().apply {
            put("page_id", pageId)
            put("page_name", pageName)
            if (elementContent.isNotBlank()) {
                put("element_content", elementContent)
            }
            elementId?.let { put("element_id", it) }
            elementName?.let { put("element_name", it) }
            elementType?.let { put("element_type", it) }
            // All four operation fields are put together whenever an item is given, whatever their
            // values, because the map accepts Any?.
            operationItem?.let {
                put("activity_id", it.activityId)
                put("event_strategy_id", it.strategyId)
                put("group_id", it.groupId)
                put("activity_link", it.activityLink)
            }
        }
        reportEvent("operationPositionExposure", map)
    }

    /**
     * 运营位点击事件埋点（异步）
     */
    fun reportOperationPositionClick(
        pageId: String,
        pageName: String,
        elementId: String? = null,
        elementName: String? = null,
        elementType: Int? = null,
        elementContent: String = "",
        operationItem: OperationItem? = null
    ) {
        // This builds exactly the same keys as the exposure method; only the event name passed to
        // reportEvent differs.
        val map = hashMapOf<String, Any?>().apply {
            put("page_id", pageId)
            put("page_name", pageName)
            if (elementContent.isNotBlank()) {
                put("element_content", elementContent)
            }
            elementId?.let { put("element_id", it) }
            elementName?.let { put("element_name", it) }
            elementType?.let { put("element_type", it) }
            operationItem?.let {
                put("activity_id", it.activityId)
                put("event_strategy_id", it.strategyId)
                put("group_id", it.groupId)
                put("activity_link", it.activityLink)
            }
        }
        reportEvent("operationPositionClick", map)
    }

    /**
     * This is the only place that sets the service field, so report calls do nothing until it
     * runs. Logging and the server address are set before initSensorsData, and the anonymous id is
     * read only after it.
     */
    fun initialize(context: Context, enableLog: Boolean) {
        // Any exception from the router or the service setup is discarded. If one is thrown after
        // the service is stored, the field keeps the partly configured service.
        try {
            val service = CDRouter.getSensorsDataService()
            this.sensorsDataService = service
            service?.apply {
                setEnableLog(enableLog)
                setServerUrl("https://log.example/api/projectevent?project=short_video")
                initSensorsData(context)
                this@SensorsDataHelper.anonymousId = getAnonymousId() ?: ""
            }

        } catch (_: Exception) {
        }
    }

    fun ensureProperties() {
        // This runs synchronously on the caller's thread, unlike the report methods, and does
        // nothing before initialize.
        sensorsDataService?.ensureProperties()
    }

    /**
     * ADWatchSuccess
     * 广告加载成功并展示事件
     */
    fun reportADWatchSuccess(
        pageId: String,
        pageName: String,
        elementId: String? = null,
        elementName: String? = null,
        elementType: Int? = null,
        positionId: Int,
        adId: String,
        adPlatform: String,
        adSource: String,
        adType: Int,
        mainStrategyId: String? = null,
        eventStrategyId: String? = null
    ) {
        // Seven ad keys are always put, with positionId stored under ad_position_id1. The five
        // optional keys are added only when non-null.
        val map = hashMapOf<String, Any?>().apply {
            put("page_id", pageId)
            put("page_name", pageName)
            put("ad_position_id1", positionId)
            put("ad_id", adId)
            put("ad_platform", adPlatform)
            put("ad_source", adSource)
            put("ad_type", adType)
            elementId?.let { put("element_id", it) }
            elementName?.let { put("element_name", it) }
            elementType?.let { put("element_type", it) }
            mainStrategyId?.let { put("main_strategy_id", it) }
            eventStrategyId?.let { put("event_strategy_id", it) }
        }
        reportEvent("ADWatchSuccess", map)
    }

    /**
     * ADShow
     * 广告展示事件
     */
    fun reportADShow(
        pageId: String,
        pageName: String,
        elementId: String? = null,
        elementName: String? = null,
        elementType: Int? = null,
        positionId: Int,
        adId: String,
        adPlatform: String,
        adSource: String,
        adType: Int,
        mainStrategyId: String? = null,
        eventStrategyId: String? = null
    ) {
        // These are the same keys as ADWatchSuccess, sent under the ADShow event name.
        val map = hashMapOf<String, Any?>().apply {
            put("page_id", pageId)
            put("page_name", pageName)
            put("ad_position_id1", positionId)
            put("ad_id", adId)
            put("ad_platform", adPlatform)
            put("ad_source", adSource)
            put("ad_type", adType)
            elementId?.let { put("element_id", it) }
            elementName?.let { put("element_name", it) }
            elementType?.let { put("element_type", it) }
            mainStrategyId?.let { put("main_strategy_id", it) }
            eventStrategyId?.let { put("event_strategy_id", it) }
        }
        reportEvent("ADShow", map)
    }

    /**
     * ADRevenueAction
     * 广告收益事件
     */
    fun reportADRevenueAction(
        pageId: String,
        pageName: String,
        elementId: String? = null,
        elementName: String? = null,
        elementType: Int? = null,
        positionId: Int,
        adId: String,
        adPlatform: String,
        adSource: String,
        adType: Int,
        adRevenue: Double,
        adCurrencyCode: String,
        adRevenueCategory: String,
        mainStrategyId: String? = null,
        eventStrategyId: String? = null
    ) {
        // This is the ADShow key set plus three revenue keys.
        val map = hashMapOf<String, Any?>().apply {
            put("page_id", pageId)
            put("page_name", pageName)
            put("ad_position_id1", positionId)
            put("ad_id", adId)
            put("ad_platform", adPlatform)
            put("ad_source", adSource)
            put("ad_type", adType)
            // The revenue is multiplied as a Double and is not rounded to an integer. For example,
            // 0.0025 becomes about 25.0, subject to floating-point rounding.
            put("ad_revenue", 10000 * adRevenue)
            put("ad_currency_code", adCurrencyCode)
            put("ad_revenue_category", adRevenueCategory)
            elementId?.let { put("element_id", it) }
            elementName?.let { put("element_name", it) }
            elementType?.let { put("element_type", it) }
            mainStrategyId?.let { put("main_strategy_id", it) }
            eventStrategyId?.let { put("event_strategy_id", it) }
        }
        reportEvent("ADRevenueAction", map)
    }

    /**
     * ADPositionExposure
     * 广告位曝光事件
     */
    fun reportADPositionExposure(
        pageId: String,
        pageName: String,
        elementId: String? = null,
        elementName: String? = null,
        elementType: Int? = null,
        positionId: Int,
        adType: Int,
        mainStrategyId: String? = null,
        eventStrategyId: String? = null
    ) {
        // Of the ad fields, only the position id and the ad type are sent, with no ad id, platform
        // or source.
        val map = hashMapOf<String, Any?>().apply {
            put("page_id", pageId)
            put("page_name", pageName)
            put("ad_position_id1", positionId)
            put("ad_type", adType)
            elementId?.let { put("element_id", it) }
            elementName?.let { put("element_name", it) }
            elementType?.let { put("element_type", it) }
            mainStrategyId?.let { put("main_strategy_id", it) }
            eventStrategyId?.let { put("event_strategy_id", it) }
        }
        reportEvent("ADPositionExposure", map)
    }

    /**
     * ADPositionClick
     * 广告位点击事件
     */
    fun reportADPositionClick(
        pageId: String,
        pageName: String,
        elementId: String? = null,
        elementName: String? = null,
        elementType: Int? = null,
        positionId: Int,
        adType: Int,
        mainStrategyId: String? = null,
        eventStrategyId: String? = null
    ) {
        // These are the same keys as reportADPositionExposure; only the event name differs.
        val map = hashMapOf<String, Any?>().apply {
            put("page_id", pageId)
            put("page_name", pageName)
            put("ad_position_id1", positionId)
            put("ad_type", adType)
            elementId?.let { put("element_id", it) }
            elementName?.let { put("element_name", it) }
            elementType?.let { put("element_type", it) }
            mainStrategyId?.let { put("main_strategy_id", it) }
            eventStrategyId?.let { put("event_strategy_id", it) }
        }
        reportEvent("ADPositionClick", map)
    }

    /**
     * 上报首次安装
     */
    internal fun reportInstallation() {
        // Unlike reportAppClientBiz, this launch has no catch around the service call.
        ioScope.launch {
            sensorsDataService?.reportInstallation()
        }
    }

    /**
     * 上报打开 APP
     */
    internal fun reportLaunch() {
        // Like reportInstallation, this returns at once and reports nothing before initialize has
        // set the service.
        ioScope.launch {
            sensorsDataService?.reportLaunch()
        }
    }

}
