package moboserver.core

import com.google.gson.JsonParser
import java.security.MessageDigest
import kotlin.math.abs

/**
 * The x-sign check, the server's side of the app's VideoHttpHeaderInterceptor.sign: md5 of
 * METHOD + "salt=" + salt + "&ts=" + ts + "&nonce=" + nonce + "&" + the sorted "k=v" pairs (no
 * separator) of the non-blank top-level scalar fields of a POST's JSON body, or of a GET's query.
 * The salt is the one the app derives from its native key library (MoboServer.SIGN_SALT for the
 * library's stand-in); with no salt set the server checks nothing.
 */
object Signature {
    const val MAX_CLOCK_SKEW_SECONDS = 300L

    fun verify(call: Call, salt: String) {
        val ts = call.header("ts")?.toLongOrNull() ?: throw ApiError(Codes.SIGN_ERROR, "ts is missing")
        val nonce = call.header("nonce") ?: throw ApiError(Codes.SIGN_ERROR, "nonce is missing")
        if (abs(System.currentTimeMillis() / 1000 - ts) > MAX_CLOCK_SKEW_SECONDS) throw ApiError(Codes.SIGN_ERROR, "ts is too far off")
        val method = call.exchange.requestMethod
        if (call.header("x-sign") != sign(method, pairs(call), salt, ts, nonce)) throw ApiError(Codes.SIGN_ERROR, "x-sign does not match")
    }

    fun sign(method: String, pairs: Map<String, String>, salt: String, ts: Long, nonce: String): String {
        val joined = pairs.toSortedMap().entries.joinToString("") { "${it.key}=${it.value}" }
        val digest = MessageDigest.getInstance("MD5").digest("${method}salt=$salt&ts=$ts&nonce=$nonce&$joined".toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }

    private fun pairs(call: Call): Map<String, String> {
        if (call.exchange.requestMethod == "GET") return call.query.filterValues { it.isNotBlank() }
        if (call.bodyText.isBlank()) return emptyMap()
        val json = try {
            JsonParser.parseString(call.bodyText).asJsonObject
        } catch (e: Exception) {
            return emptyMap()
        }
        return json.entrySet()
            .filter { !it.value.isJsonObject && !it.value.isJsonArray }
            .associate { it.key to if (it.value.isJsonNull) "null" else it.value.asString }
            .filterValues { it.isNotBlank() }
    }
}
