/*
 * Exception carrying a VideoHttpStatusCode alongside the usual message and cause. Its constructors
 * mirror Exception's, and those that take no code leave errorCode at UNKNOWN.
 */
package com.tormelin.moboshort.core.http

class VideoHttpException : Exception {

    /**
     * Mutable, so a handler can change the code after construction.
     */
    var errorCode: VideoHttpStatusCode = VideoHttpStatusCode.UNKNOWN

    constructor() : super()

    constructor(errorCode: VideoHttpStatusCode) : super() {
        this.errorCode = errorCode
    }

    constructor(errorCode: VideoHttpStatusCode, message: String) : super(message) {
        this.errorCode = errorCode
    }

    constructor(
        errorCode: VideoHttpStatusCode,
        message: String?,
        cause: Throwable?
    ) : super(
        message,
        cause
    ) {
        this.errorCode = errorCode
    }

    constructor(errorCode: VideoHttpStatusCode, cause: Throwable) : super(cause) {
        this.errorCode = errorCode
    }

    constructor(cause: Throwable) : super(cause)
}
