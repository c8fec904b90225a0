package moboserver.core

import com.google.gson.Gson
import com.google.gson.GsonBuilder

/**
 * The app's reply envelope (core/http/VideoHttpResponse: code, message, data). The codes are the
 * server's side of the app's VideoHttpStatusCode: a JWT_ERROR or TOKEN_EXPIRES answer makes the
 * app refresh its token once and repeat the call.
 */
object Codes {
    const val SUCCESS = 0
    const val JWT_ERROR = 401
    const val TOKEN_EXPIRES = 402

    /** A failed refresh must not answer JWT_ERROR/TOKEN_EXPIRES, or the app would refresh again. */
    const val REFRESH_TOKEN_INVALID = 403
    const val SIGN_ERROR = 405
    const val BAD_PARAMS = 400
    const val NOT_FOUND = 404
    const val SERVER_ERROR = 500
}

/** Thrown by a handler (or the checks before it) to answer with an error envelope. */
class ApiError(val code: Int, message: String) : RuntimeException(message)

object Json {
    val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
}
