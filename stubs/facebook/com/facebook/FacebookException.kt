/* Stand-in for the Facebook SDK's FacebookException; see login/LoginManager.kt. */
package com.facebook

open class FacebookException(message: String? = null) : RuntimeException(message)
