package moboserver.core

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

typealias Handler = (Call) -> Reply

/** What a handler answers: the app's JSON envelope, or a file body (media, image, page...). */
sealed class Reply {
    class Envelope(val code: Int, val message: String, val data: Any?) : Reply()
    class Bytes(val status: Int, val contentType: String, val body: ByteArray, val headers: Map<String, String> = emptyMap()) : Reply()
}

fun ok(data: Any? = null): Reply = Reply.Envelope(Codes.SUCCESS, "success", data)

fun notFound(what: String): Reply = Reply.Bytes(404, "text/plain; charset=utf-8", "not found: $what".toByteArray())

/** One request as a handler sees it. */
class Call(val exchange: HttpExchange, val state: State, val params: Map<String, String>) {
    val catalogue: Catalogue get() = state.catalogue

    val bodyBytes: ByteArray by lazy { exchange.requestBody.readBytes() }

    val bodyText: String by lazy { bodyBytes.toString(Charsets.UTF_8) }

    /** The JSON body; an empty body reads as {}. */
    val body: JsonObject by lazy {
        if (bodyText.isBlank()) JsonObject() else try {
            JsonParser.parseString(bodyText).asJsonObject
        } catch (e: Exception) {
            throw ApiError(Codes.BAD_PARAMS, "the body is not a JSON object")
        }
    }

    val query: Map<String, String> by lazy {
        (exchange.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            val k = it.substringBefore('=')
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
    }

    /** Set by the router before the handler runs on a route that needs a token. */
    var accountOrNull: Account? = null
    val account: Account get() = accountOrNull ?: throw ApiError(Codes.JWT_ERROR, "no token")

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    /** This server as the client reached it, so the URLs it hands out lead back here. */
    val baseUrl: String get() = "http://" + (header("Host") ?: "127.0.0.1:${exchange.localAddress.port}") + "/"

    fun url(path: String): String = baseUrl + path

    private fun field(name: String): JsonElement? = body.get(name)?.takeUnless { it.isJsonNull }

    fun string(name: String): String? = field(name)?.asString

    fun long(name: String): Long? = field(name)?.asString?.toLongOrNull()

    fun int(name: String): Int? = field(name)?.asString?.toIntOrNull()

    fun bool(name: String): Boolean? = field(name)?.asString?.toBooleanStrictOrNull()

    fun requireString(name: String): String = string(name)?.takeIf { it.isNotBlank() } ?: throw ApiError(Codes.BAD_PARAMS, "$name is required")

    fun requireLong(name: String): Long = long(name) ?: throw ApiError(Codes.BAD_PARAMS, "$name is required")

    fun requireInt(name: String): Int = int(name) ?: throw ApiError(Codes.BAD_PARAMS, "$name is required")
}

/**
 * Paths are the app's Retrofit paths without a leading slash; a segment may hold {name} parts,
 * e.g. "media/{episId}.mp4". API routes answer the envelope and pass the checks (token, x-sign);
 * file routes answer bytes and are open, like a CDN. Calls run one at a time (on [state]).
 */
class Router(private val state: State) : HttpHandler {
    private class Route(val method: String, val pattern: Regex, val names: List<String>, val api: Boolean, val auth: Boolean, val signed: Boolean, val handler: Handler)

    private val routes = ArrayList<Route>()

    /** "METHOD path" of every call, oldest first, for tests that ask what the app called. */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    /** The x-sign salt; null leaves signatures unchecked (see Signature). */
    @Volatile
    var signSalt: String? = null

    /** [signed] false: a call that doesn't come through the app's API client (the pay server's). */
    fun post(path: String, auth: Boolean = false, signed: Boolean = true, handler: Handler) = add("POST", path, true, auth, signed, handler)

    fun get(path: String, auth: Boolean = false, handler: Handler) = add("GET", path, true, auth, true, handler)

    fun file(path: String, handler: Handler) = add("GET", path, false, false, false, handler)

    private fun add(method: String, path: String, api: Boolean, auth: Boolean, signed: Boolean, handler: Handler) {
        val names = Regex("\\{(\\w+)}").findAll(path).map { it.groupValues[1] }.toList()
        val regex = path.split(Regex("\\{\\w+}")).joinToString("([^/]+?)") { Regex.escape(it) }
        check(routes.none { it.method == method && it.pattern.pattern == regex }) { "$method $path is registered twice" }
        routes += Route(method, Regex(regex), names, api, auth, signed, handler)
    }

    override fun handle(exchange: HttpExchange) {
        exchange.use {
            val reply = try {
                dispatch(exchange)
            } catch (e: ApiError) {
                Reply.Envelope(e.code, e.message ?: "", null)
            } catch (e: Exception) {
                e.printStackTrace()
                Reply.Envelope(Codes.SERVER_ERROR, e.toString(), null)
            }
            send(exchange, reply)
        }
    }

    private fun dispatch(exchange: HttpExchange): Reply {
        val method = if (exchange.requestMethod == "HEAD") "GET" else exchange.requestMethod
        val path = URLDecoder.decode(exchange.requestURI.rawPath, "UTF-8").trimStart('/')
        requests += "${exchange.requestMethod} $path"
        for (route in routes) {
            if (route.method != method) continue
            val match = route.pattern.matchEntire(path) ?: continue
            val call = Call(exchange, state, route.names.zip(match.groupValues.drop(1)).toMap())
            return synchronized(state) {
                if (route.signed) signSalt?.let { Signature.verify(call, it) }
                if (route.auth) call.accountOrNull = state.authenticate(call.header("authorization"))
                route.handler(call)
            }
        }
        return notFound("${exchange.requestMethod} /$path")
    }

    private fun send(exchange: HttpExchange, reply: Reply) {
        val (status, type, body) = when (reply) {
            is Reply.Envelope -> Triple(200, "application/json; charset=utf-8", Json.gson.toJson(mapOf("code" to reply.code, "message" to reply.message, "data" to reply.data)).toByteArray())
            is Reply.Bytes -> Triple(reply.status, reply.contentType, reply.body)
        }
        exchange.responseHeaders.set("Content-Type", type)
        if (reply is Reply.Bytes) reply.headers.forEach { (k, v) -> exchange.responseHeaders.set(k, v) }
        if (exchange.requestMethod == "HEAD") {
            exchange.responseHeaders.set("Content-Length", body.size.toString())
            exchange.sendResponseHeaders(status, -1)
        } else {
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.write(body)
        }
    }
}
