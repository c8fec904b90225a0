package moboserver.api

import moboserver.Area
import moboserver.core.ApiError
import moboserver.core.Call
import moboserver.core.Codes
import moboserver.core.Reply
import moboserver.core.Router
import moboserver.core.notFound
import moboserver.core.ok

/**
 * The user centre's calls: the profile (uploadInfo, uploadPic and the pictures it keeps), the
 * reminder switches (signNotify, appNotify), the bonus records, and deleting the account (logOff).
 */
object UserCenterApi : Area {
    override fun register(router: Router) {
        // CDAccountApiService.uploadInfo: only the fields sent change.
        router.post("account/app/account/uploadInfo", auth = true) { call ->
            call.string("nickName")?.let {
                if (it.isBlank()) throw ApiError(Codes.BAD_PARAMS, "nickName is blank")
                call.account.nickName = it
            }
            call.string("avatar")?.let { call.account.avatarUrl = it }
            call.string("langId")?.let { call.account.langId = it.toIntOrNull() ?: throw ApiError(Codes.BAD_PARAMS, "langId is not a number") }
            ok(true)
        }
        // UserApiService.uploadPic: a multipart form with the picture in part "imageFile"; the
        // answer (UploadImageApiEntity) points at the kept copy.
        router.post("account/app/account/uploadPic", auth = true) { call ->
            val bytes = formPart(call, "imageFile")?.takeIf { it.isNotEmpty() } ?: throw ApiError(Codes.BAD_PARAMS, "imageFile is required")
            val name = "${call.account.id}-${call.state.uploads.size + 1}"
            call.state.uploads[name] = bytes
            ok(mapOf("pic" to call.url("upload/$name"), "thumbnail" to call.url("upload/$name")))
        }
        router.file("upload/{name}") { call ->
            val bytes = call.state.uploads[call.params["name"]] ?: return@file notFound("upload ${call.params["name"]}")
            val type = when {
                bytes.size > 1 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() -> "image/jpeg"
                bytes.size > 3 && String(bytes, 1, 3, Charsets.US_ASCII) == "PNG" -> "image/png"
                else -> "application/octet-stream"
            }
            Reply.Bytes(200, type, bytes)
        }
        // UserRepository.signNotify: the sign-in reminder (UserInfoEntity.signNotify).
        router.post("account/app/account/signNotify", auth = true) { call ->
            call.account.signNotify = call.bool("signNotify") ?: throw ApiError(Codes.BAD_PARAMS, "signNotify is required")
            ok(null)
        }
        // PushApiService.appNotify: whether the app's notifications are on.
        router.post("account/app/account/appNotify", auth = true) { call ->
            call.account.appNotify = call.bool("appNotify") ?: throw ApiError(Codes.BAD_PARAMS, "appNotify is required")
            ok(null)
        }
        // BonusRecordApiEntity, newest first (type 0, all records, is the one the app asks for).
        router.post("account/app/wallet/bonusRecord", auth = true) { call ->
            val pageNo = (call.int("pageNo") ?: 1).coerceAtLeast(1)
            val pageSize = (call.int("pageSize") ?: 10).coerceAtLeast(1)
            val all = call.account.bonusRecords.reversed()
            val rows = all.drop((pageNo - 1) * pageSize).take(pageSize).map {
                mapOf("title" to it.title, "time" to it.time, "value" to Math.abs(it.amount).toString(), "negative" to (it.amount < 0))
            }
            ok(mapOf("rows" to rows, "total" to all.size))
        }
        // CDAccountApiService.logOff: the account is deleted.
        router.post("account/app/account/logOff", auth = true) { call ->
            call.state.deleteAccount(call.account)
            ok(true)
        }
    }

    /** The body of the form part [name] of a multipart/form-data request, null without it. */
    private fun formPart(call: Call, name: String): ByteArray? {
        val boundary = call.header("Content-Type")?.substringAfter("boundary=", "")?.trim('"')?.takeIf { it.isNotEmpty() } ?: return null
        val body = call.bodyBytes
        val delimiter = "--$boundary".toByteArray(Charsets.ISO_8859_1)
        var start = indexOf(body, delimiter, 0)
        while (start >= 0) {
            val headersStart = start + delimiter.size + 2
            val next = indexOf(body, delimiter, headersStart)
            if (next < 0 || headersStart > body.size) return null
            val headersEnd = indexOf(body, "\r\n\r\n".toByteArray(), headersStart)
            if (headersEnd in 0 until next) {
                val headers = String(body, headersStart, headersEnd - headersStart, Charsets.ISO_8859_1)
                if (Regex("name=\"${Regex.escape(name)}\"").containsMatchIn(headers)) {
                    // the part's body ends with the CRLF before the next delimiter
                    return body.copyOfRange(headersEnd + 4, next - 2)
                }
            }
            start = next
        }
        return null
    }

    private fun indexOf(bytes: ByteArray, target: ByteArray, from: Int): Int {
        outer@ for (i in from..bytes.size - target.size) {
            for (j in target.indices) if (bytes[i + j] != target[j]) continue@outer
            return i
        }
        return -1
    }
}
