package moboserver.api

import com.google.gson.JsonParser
import moboserver.Area
import moboserver.core.Call
import moboserver.core.Router
import moboserver.core.ok
import java.net.URLDecoder

/**
 * report/base ReportApiService's deeplink uploads (deeplink/DeepLinkManager.requestDeepLink). The
 * stand-in "decrypts" an install referrer by reading its referrerUrl as a query string:
 * seriesId=<id> of a catalogue series leads to that series, link=<ndaction> to that link; any
 * other referrer leads nowhere (seriesId 0, empty link).
 */
object DeepLinkApi : Area {
    override fun register(router: Router) {
        router.post("account/app/deeplink/upload") { call -> ok(decrypt(call)) }
        router.post("account/app/deeplink/preUpload") { call -> ok(decrypt(call)) }
    }

    private fun decrypt(call: Call): Map<String, Any> {
        call.requireString("type")
        val data = JsonParser.parseString(call.requireString("data")).asJsonObject
        val referrer = data.get("referrerUrl")?.takeUnless { it.isJsonNull }?.asString.orEmpty()
        val params = referrer.split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val seriesId = params["seriesId"]?.toLongOrNull()?.takeIf { call.catalogue.series(it) != null } ?: 0L
        return mapOf("seriesId" to seriesId, "link" to params["link"].orEmpty())
    }
}
