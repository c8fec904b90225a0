package com.tormelin.moboshort.model

import androidx.annotation.Keep

/**
 * The ad network of an ad entry or of the ad init config. value is the server's "adsPlatform" /
 * "platform" (1 when an entry leaves it out); a value the app doesn't know maps to UNKNOWN.
 */
@Keep
enum class ADPlatform(val value: Int) {
    UNKNOWN(-1),
    APPLOVIN_MAX(1);

    companion object {
        fun fromValue(value: Int): ADPlatform = entries.firstOrNull { it.value == value } ?: UNKNOWN
    }
}
