/*
 * Sealed result with three cases: Success stores its description as message, Error adds an
 * optional exception, and Loading leaves every field null.
 */
package com.tormelin.moboshort.core.base

sealed class ViewResult<out T>(
    val data: T? = null,
    val message: String? = null,
    val exception: Exception? = null
) {
    class Success<out T>(data: T? = null, description: String? = null) : ViewResult<T>(data, description)
    class Error<out T>(data: T? = null, message: String? = null, exception: Exception? = null) : ViewResult<T>(data, message, exception)
    class Loading<out T> : ViewResult<T>()
}
