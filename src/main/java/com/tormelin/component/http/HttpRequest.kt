package com.tormelin.component.http

import android.util.Log
import com.google.gson.Gson
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit

/**
 * Retrofit/OkHttp base of the app's request layers: a base URL, JSON bodies and answers (Gson), a
 * hook for the subclass's interceptors, and a retry on another host when a host can't be reached.
 */
open class HttpRequest {

    @Volatile
    private var baseUrl: String = ""

    @Volatile
    private var debug: Boolean = false

    private val gson = Gson()

    // One client each with and without the host retry, built on first use
    private val clients = arrayOfNulls<OkHttpClient>(2)
    private val retrofits = arrayOfNulls<Retrofit>(2)

    fun setBaseUrl(url: String) {
        synchronized(this) {
            baseUrl = url
            retrofits.fill(null)
        }
    }

    fun setDebug(debug: Boolean) {
        this.debug = debug
    }

    /**
     * The subclass adds its interceptors and settings here; it runs once per client, when the
     * first request is made.
     */
    open fun setOkHttpClientBuilder(okHttpClientBuilder: OkHttpClient.Builder): OkHttpClient.Builder {
        return okHttpClientBuilder
    }

    /**
     * The service always calls the base URL that is set at the time of the call, so a service
     * made before the base URL changes follows the change.
     */
    @Suppress("UNCHECKED_CAST")
    fun <S> getApiService(cls: Class<S>, useRetry: Boolean = true): S {
        return Proxy.newProxyInstance(cls.classLoader, arrayOf(cls)) { _, method, args ->
            try {
                method.invoke(retrofit(useRetry).create(cls), *(args ?: emptyArray()))
            } catch (e: InvocationTargetException) {
                throw e.targetException
            }
        } as S
    }

    /**
     * The map as a JSON object body.
     */
    fun createRequestBody(map: Map<String, *> = emptyMap<String, Any>()): RequestBody {
        return gson.toJson(map).toRequestBody(JSON)
    }

    private fun retrofit(useRetry: Boolean): Retrofit = synchronized(this) {
        val index = if (useRetry) 1 else 0
        retrofits[index] ?: Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client(index))
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .also { retrofits[index] = it }
    }

    private fun client(index: Int): OkHttpClient {
        return clients[index] ?: createNewOkHttpClientBuilder().let { builder ->
            if (index == 1) {
                builder.addInterceptor(RetryHostInterceptor())
            }
            setOkHttpClientBuilder(builder)
            builder.addInterceptor(DebugLogInterceptor())
            builder.build()
        }.also { clients[index] = it }
    }

    /**
     * Logs each request and its answer status while debug is on.
     */
    private inner class DebugLogInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val response = chain.proceed(request)
            if (debug) {
                Log.d(TAG, "${request.method} ${request.url} -> ${response.code}")
            }
            return response
        }
    }

    /**
     * When a host can't be reached, sends the request once more to the host that the retry map
     * names for it.
     */
    private class RetryHostInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            return try {
                chain.proceed(request)
            } catch (e: IOException) {
                val retryHost = retryHostMap[request.url.host]
                if (retryHost.isNullOrBlank()) throw e
                chain.proceed(request.newBuilder().url(request.url.newBuilder().host(retryHost).build()).build())
            }
        }
    }

    companion object {
        private const val TAG = "HttpRequest"
        private val JSON = "application/json; charset=utf-8".toMediaType()

        @Volatile
        private var retryHostMap: Map<String, String> = emptyMap()

        /**
         * Host to fall back on, by the host that failed.
         */
        @JvmStatic
        fun setRetryHostMap(map: HashMap<String, String>) {
            retryHostMap = HashMap(map)
        }

        @JvmStatic
        fun createNewOkHttpClientBuilder(): OkHttpClient.Builder {
            return OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
        }
    }
}
