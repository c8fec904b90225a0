package com.tormelin.moboshort.core.http

/**
 * The "code" of a server answer (VideoHttpResponse), plus the client-side failures that are
 * reported under the same field. Negative codes never come from the server.
 */
enum class VideoHttpStatusCode(val code: Int) {
    UNKNOWN(-1),
    SUCCESS(0),
    GATEWAY_INIT_FAILED(-100),
    PARSE_RESPONSE_ERROR(-101),
    JWT_ERROR(401),
    TOKEN_EXPIRES(402);

    companion object {
        fun fromCode(code: Int): VideoHttpStatusCode = entries.firstOrNull { it.code == code } ?: UNKNOWN
    }
}
