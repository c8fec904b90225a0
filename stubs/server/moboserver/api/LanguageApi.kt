package moboserver.api

import moboserver.Area
import moboserver.core.Catalogue
import moboserver.core.Json
import moboserver.core.Reply
import moboserver.core.Router
import moboserver.core.notFound
import moboserver.core.ok
import java.security.MessageDigest

/**
 * The language list (CDAccountApiService.getLangList, LanguageApiEntity) and the string packs it
 * points at: a JSON object of string name to text, as CDLanguageBizManager reads it, with its MD5.
 */
object LanguageApi : Area {
    override fun register(router: Router) {
        router.post("account/app/langResourceFile/langList") { call ->
            val languages = call.catalogue.languages
            ok(mapOf(
                "defaultLangId" to languages.defaultLangId,
                "list" to languages.list.map {
                    mapOf(
                        "langId" to it.langId,
                        "name" to it.name,
                        "resourceUrl" to call.url("lang/strings-${it.langId}.json"),
                        "fileMD5" to md5(pack(it)),
                    )
                },
            ))
        }
        router.file("lang/strings-{langId}.json") { call ->
            val language = call.catalogue.languages.list.firstOrNull { it.langId.toString() == call.params["langId"] }
            if (language == null) notFound("language ${call.params["langId"]}")
            else Reply.Bytes(200, "application/json; charset=utf-8", pack(language))
        }
    }

    fun pack(language: Catalogue.Language): ByteArray = Json.gson.toJson(language.strings).toByteArray()

    fun md5(bytes: ByteArray): String = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
}
