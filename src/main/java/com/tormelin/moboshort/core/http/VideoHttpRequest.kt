/*
 * Sets up the shared HTTP client for the video service and picks the base URL it sends requests
 * to. init uses the gateway host saved in AppPrefs if there is one and falls back to
 * CDConfigs.baseUrl otherwise. checkGateway and updateGatewayFormNetwork can later fetch a gateway
 * host from the network, save it and apply it. The request and download helpers move work onto
 * Dispatchers.IO and hand it to inherited HttpRequest methods. setEnableProxy and
 * setEventListenerFactory only change the fields that setOkHttpClientBuilder reads, so they matter
 * only if they are called before that builder hook runs.
 */
package com.tormelin.moboshort.core.http

import com.tormelin.component.architecture.KtCoroutineUtil
import com.tormelin.component.http.HttpRequest
import com.tormelin.moboshort.core.AppGlobal
import com.tormelin.moboshort.core.biz.AppPrefs
import com.tormelin.moboshort.core.biz.CDConfigs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.EventListener
import okhttp3.OkHttpClient

object VideoHttpRequest : HttpRequest() {

    private var eventListenerFactory: EventListener.Factory? = null
    private var enableProxy: Boolean = false

    private val gatewayMutex = Mutex()
    internal val tokenMutex = Mutex()

    /**
     * An empty value means no gateway has been found yet. It is volatile so that the lock-free
     * check in checkGateway sees writes made on other threads.
     */
    @Volatile
    private var gatewayBaseUrl: String = "";

    /**
     * token 过期，请求刷新新的token.
     *
     * @param currentToken 当前token
     */
    suspend fun updateToken(currentToken: String): Boolean = withContext(Dispatchers.IO) {
        return@withContext updateTokenRequest(currentToken);
    }

    suspend fun updateGatewayFormNetwork() {
        // If building the body or making the call throws, the method returns quietly and the
        // current gateway stays as it was.
        val response = try {
            // 参数
            val params = hashMapOf<String, String>(
                "deviceId" to AppGlobal.cdComponent.androidId
            )
            createRequestBody(params).let { body ->
                val service = getApiService(VideoHttpCommonApiService::class.java, false)
                service.postForGateway(CDConfigs.baseUrl, body)
            }
        } catch (e: Throwable) {
            return
        }
        try {
            if (response?.data?.host.isNullOrBlank().not()) {
                gatewayBaseUrl = "https://" + response.data?.host!!
                if (!gatewayBaseUrl.endsWith("/")) {
                    gatewayBaseUrl += "/" // 确保以 "/" 结束
                }
                // Saving the host lets the next init or checkGateway use it without a network
                // call.
                AppPrefs.videoHttpServiceGatewayHost = gatewayBaseUrl
                setBaseUrl(gatewayBaseUrl)
            }
        } catch (e: Throwable) {
        }
    }

    fun init(
        debug: Boolean,
    ) {
        // When no host is saved, the gateway field stays blank, so a later checkGateway will try
        // to resolve it.
        gatewayBaseUrl = AppPrefs.videoHttpServiceGatewayHost
        if (gatewayBaseUrl.isNotBlank()) {
            setBaseUrl(gatewayBaseUrl)
        } else {
            setBaseUrl(CDConfigs.baseUrl)
        }
        super.setDebug(debug)
        // initRequestTask runs on the global IO scope, so init returns before that task is done.
        KtCoroutineUtil.globalIOCoroutineScope.launch {
            initRequestTask()
        }
    }

    suspend fun <S> httpExecuteWithRetry(
        requestApiCall: suspend () -> VideoHttpResponse<S>,
    ): VideoHttpResponse<S> {
        return httpExecute(true, requestApiCall);
    }

    suspend fun <S> httpExecute(
        needRetryWhenTokenError: Boolean,
        requestApiCall: suspend () -> VideoHttpResponse<S>,
    ): VideoHttpResponse<S> = withContext(Dispatchers.IO) {
        // The inherited overload takes its arguments in the other order: the call first, then the
        // retry flag.
        return@withContext httpExecuteWithRetry(requestApiCall, needRetryWhenTokenError);
    }

    /**
     * 安全的下载文件
     *
     * @param savedFilePath  保存文件的全路径
     * @param downloadUrl  完整的下载地址
     */
    suspend fun downloadFileSafe(
        downloadUrl: String,
        savedFilePath: String,
        force: Boolean = false,
        needReport: Boolean = false,
        reportBizTypeName: String = "",
    ) = withContext(Dispatchers.IO) {
        return@withContext downloadFileSafeTo(savedFilePath, force, downloadUrl, needReport, reportBizTypeName)
    }

    suspend fun downloadFile(
        downloadUrl: String,
        savedFilePath: String,
        needReport: Boolean = false,
        reportBizTypeName: String = "",
    ) = withContext(Dispatchers.IO) {
        return@withContext downloadFileTo(savedFilePath, downloadUrl, needReport, reportBizTypeName)
    }

    suspend fun checkGateway(): Boolean = withContext(Dispatchers.IO) {
        // This is the fast path with no lock. Once a gateway is set, callers never wait on the
        // mutex.
        if (gatewayBaseUrl.isNotBlank()) return@withContext true

        // ===== Gateway 双重检查（高并发安全） =====
        gatewayMutex.withLock {
            // ===== 双重检查（免锁路径 + 持锁路径） =====
            if (gatewayBaseUrl.isNotBlank()) return@withContext true;
            // Inside the lock the field is checked again, because another coroutine may have
            // resolved the gateway while this one was waiting.
            try {
                gatewayBaseUrl = AppPrefs.videoHttpServiceGatewayHost
                if (gatewayBaseUrl.isBlank()) {
                    // A network failure returns without throwing, so the final check below is
                    // false.
                    updateGatewayFormNetwork();
                } else {
                    setBaseUrl(gatewayBaseUrl)
                    return@withContext true
                }
            } catch (e: Throwable) {
            }
        }
        // This is true only if the network lookup set a gateway host.
        return@withContext gatewayBaseUrl.isNotBlank();
    }

    fun setEnableProxy(enable: Boolean) {
        enableProxy = enable
    }

    fun setEventListenerFactory(eventListenerFactory: EventListener.Factory) {
        this.eventListenerFactory = eventListenerFactory
    }

    override fun setOkHttpClientBuilder(okHttpClientBuilder: OkHttpClient.Builder): OkHttpClient.Builder {
        // Interceptors run in the order they are added: the report interceptor first, then the
        // header interceptor.
        okHttpClientBuilder.addInterceptor(VideoHttpBizReportInterceptor());
        okHttpClientBuilder.addInterceptor(VideoHttpHeaderInterceptor());
        eventListenerFactory?.apply {
            okHttpClientBuilder.eventListenerFactory(this)
        }
        okHttpClientBuilder.dns(VideoHttpDns())
        // The proxy is bypassed unless setEnableProxy(true) was called earlier.
        if (!enableProxy) {
            // 禁用代理
            okHttpClientBuilder.proxySelector(noProxySelector());
        }
        return super.setOkHttpClientBuilder(okHttpClientBuilder);
    }

    fun setRetryHostMap(map: HashMap<String, String>) {
        // This forwards the map to the static setter on HttpRequest.
        HttpRequest.setRetryHostMap(map);
    }
}
