/*
 * Tests VideoHttpRequest.httpExecuteWithRetry against a JDK HttpServer. The /probe endpoint
 * answers code 0 with "fresh" only when the authorization header is new-token, and a JWT error
 * otherwise; the refresh endpoint returns whatever refreshAnswer holds. setUp points the gateway
 * host at the server, zeroes the counters and stores a user with old-token and refresh-1. A good
 * refresh must lead to one refresh call and a second probe. A refresh answered with the
 * token-expired code must leave the JWT error and the old token in place.
 */
package com.tormelin.moboshort.core.http

import com.sun.net.httpserver.HttpServer
import com.tormelin.component.core.CDComponent
import com.tormelin.moboshort.core.CDApplication
import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.core.account.UserInfoEntity
import com.tormelin.moboshort.core.biz.AppPrefs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import retrofit2.http.POST
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class VideoHttpRequestRetryTest {

    interface ProbeApi {
        @POST("probe")
        suspend fun probe(): VideoHttpResponse<String>
    }

    companion object {
        /**
         * The counters are atomic because the server's handler threads increment them while the
         * test thread reads them.
         */
        val refreshCalls = AtomicInteger()
        val probeCalls = AtomicInteger()

        /**
         * Volatile, so a value the test writes before a call is seen by the server's handler
         * thread.
         */
        @Volatile
        var refreshAnswer = ""

        // One server for the class: VideoHttpRequest keeps its gateway host for the process
        val server: HttpServer by lazy {
            // Built on first access, which setUp triggers by reading the port; port 0 lets the
            // system pick a free one.
            HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
                createContext("/account/app/account/refreshTokenForNew") { exchange ->
                    refreshCalls.incrementAndGet()
                    reply(exchange, refreshAnswer)
                }
                createContext("/probe") { exchange ->
                    probeCalls.incrementAndGet()
                    val token = exchange.requestHeaders.getFirst("authorization")
                    reply(exchange, if (token == "new-token") """{"code":0,"data":"fresh"}"""
                    else """{"code":${VideoHttpStatusCode.JWT_ERROR.code},"message":"jwt expired"}""")
                }
                start()
            }
        }

        private fun reply(exchange: com.sun.net.httpserver.HttpExchange, json: String) {
            // The request body is read in full before the answer is sent.
            exchange.requestBody.readBytes()
            val bytes = json.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        CDApplication.appContext = app
        CDApplication.baseContext = app
        CDComponent.getInstance().init(app, "683002001", "moboshort-Android-GP", "6833", "6833", "", 531)
        AppPrefs.videoHttpServiceGatewayHost = "http://127.0.0.1:${server.address.port}/"
        VideoHttpRequest.init(false)
        // Every test starts with a token that the probe rejects, so the first probe always fails
        // with the JWT error.
        CDAccountManager.userInfo = UserInfoEntity(id = 7L, token = "old-token", refreshToken = "refresh-1")
        refreshCalls.set(0)
        probeCalls.set(0)
    }

    @Test
    fun aJwtErrorRefreshesTheTokenOnceAndRetriesWithTheNewOne() = runBlocking {
        // The expireToken value 1900000000 must end up as tokenExpireTs, as asserted below.
        refreshAnswer = """{"code":0,"data":{"token":"new-token","expireToken":1900000000}}"""
        val api = VideoHttpRequest.getApiService(ProbeApi::class.java)

        val response = VideoHttpRequest.httpExecuteWithRetry { api.probe() }

        assertTrue(response.isSuccess)
        assertEquals("fresh", response.data)
        assertEquals(1, refreshCalls.get())
        assertEquals(2, probeCalls.get())
        assertEquals("new-token", CDAccountManager.userInfo.token)
        assertEquals(1900000000L, CDAccountManager.userInfo.tokenExpireTs)
    }

    @Test
    fun aFailedRefreshEndsWithTheTokenErrorAndNoSecondTry() = runBlocking {
        refreshAnswer = """{"code":${VideoHttpStatusCode.TOKEN_EXPIRES.code},"message":"refresh token expired"}"""
        val api = VideoHttpRequest.getApiService(ProbeApi::class.java)

        val response = VideoHttpRequest.httpExecuteWithRetry { api.probe() }

        assertEquals(VideoHttpStatusCode.JWT_ERROR.code, response.code)
        assertEquals(VideoHttpStatusCode.JWT_ERROR, (response.error as VideoHttpException).errorCode)
        assertEquals(1, refreshCalls.get())
        assertEquals(1, probeCalls.get())
        assertEquals("old-token", CDAccountManager.userInfo.token)
    }
}
