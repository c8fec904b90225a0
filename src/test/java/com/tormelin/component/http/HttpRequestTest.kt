/*
 * Tests HttpRequest against a JDK HttpServer on a loopback port. The cases are: a map passed to
 * createRequestBody is posted as JSON to the base URL; a host in the static retry host map is
 * retried on its mapped host unless getApiService is given false; and a service built before
 * setBaseUrl follows the new base URL. Each test starts its own server, and stopServer empties the
 * retry map so one test's mapping cannot reach the next.
 */
package com.tormelin.component.http

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import retrofit2.http.Body
import retrofit2.http.POST
import java.net.ConnectException
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class HttpRequestTest {

    interface EchoApi {
        @POST("echo")
        suspend fun echo(@Body body: RequestBody): ResponseBody
    }

    private lateinit var server: HttpServer
    private var receivedType = ""
    private var receivedBody = ""

    @Before
    fun startServer() {
        // Port 0 lets the system choose a free port, which the tests read back through
        // server.address.port.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The handler records the Content-Type and the UTF-8 body for the assertions, then answers
        // 200 with the two bytes "ok".
        server.createContext("/echo") { exchange ->
            receivedType = exchange.requestHeaders.getFirst("Content-Type") ?: ""
            receivedBody = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val answer = "ok".toByteArray()
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
    }

    @After
    fun stopServer() {
        server.stop(0)
        HttpRequest.setRetryHostMap(hashMapOf())
    }

    @Test
    fun postsTheMapAsJsonToTheBaseUrl() = runBlocking {
        val request = HttpRequest()
        request.setBaseUrl("http://127.0.0.1:${server.address.port}/")

        val api = request.getApiService(EchoApi::class.java)
        val answer = api.echo(request.createRequestBody(mapOf("deviceId" to "abc", "langId" to 3)))

        assertEquals("ok", answer.string())
        assertTrue(receivedType, receivedType.startsWith("application/json"))
        val json = JSONObject(receivedBody)
        assertEquals("abc", json.getString("deviceId"))
        assertEquals(3, json.getInt("langId"))
    }

    @Test
    fun anUnreachableHostIsRetriedOnItsMappedHostOnlyWithRetryOn() = runBlocking {
        val request = HttpRequest()
        // 127.0.0.2 is loopback too, but the server listens on 127.0.0.1 only
        request.setBaseUrl("http://127.0.0.2:${server.address.port}/")
        HttpRequest.setRetryHostMap(hashMapOf("127.0.0.2" to "127.0.0.1"))
        val body = request.createRequestBody(mapOf("a" to "b"))

        val answer = request.getApiService(EchoApi::class.java).echo(body)
        assertEquals("ok", answer.string())

        // With false as the second argument the mapping is skipped, so the same body ends in
        // ConnectException.
        val failure = runCatching { request.getApiService(EchoApi::class.java, false).echo(body) }
        assertTrue(failure.exceptionOrNull().toString(), failure.exceptionOrNull() is ConnectException)
    }

    @Test
    fun aServiceMadeBeforeTheBaseUrlChangesFollowsTheChange() = runBlocking {
        val request = HttpRequest()
        request.setBaseUrl("http://127.0.0.2:${server.address.port}/")
        val api = request.getApiService(EchoApi::class.java, false)

        request.setBaseUrl("http://127.0.0.1:${server.address.port}/")

        assertEquals("ok", api.echo(request.createRequestBody(emptyMap<String, Any>())).string())
    }
}
