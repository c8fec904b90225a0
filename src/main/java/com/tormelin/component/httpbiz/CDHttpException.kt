/*
 * Defines the exception used by the HTTP layer: it carries an integer error code next to the usual
 * message and cause.
 */
package com.tormelin.component.httpbiz

class CDHttpException : Exception {
    // 错误码CD
    var errorCode: Int = ERROR_UNKNOWN

    /**
     * Constructors without an errorCode argument leave the code at ERROR_UNKNOWN.
     */
    constructor()

    constructor(errorCode: Int) : super() {
        this.errorCode = errorCode
    }

    constructor(errorCode: Int, message: String) : super(message) {
        this.errorCode = errorCode
    }

    constructor(errorCode: Int, message: String?, cause: Throwable?) : super(message, cause) {
        this.errorCode = errorCode
    }

    constructor(errorCode: Int, cause: Throwable) : super(cause) {
        this.errorCode = errorCode
    }

    constructor(cause: Throwable) : super(cause)

    companion object{
        const val ERROR_UNKNOWN = -1
    }
}
