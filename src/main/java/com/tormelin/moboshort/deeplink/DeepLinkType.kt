package com.tormelin.moboshort.deeplink

/** What the raw data sent to the deeplink endpoints is; the server reads it by name. */
enum class DeepLinkType {
    GOOGLE_PLAY_INSTALL_REFERRER_DECRYPT,
    META_INSTALL_REFERRER_DECRYPT
}
