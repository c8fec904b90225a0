package com.tormelin.moboshort.model

import androidx.annotation.Keep

/**
 * Where a rewarded ad is shown. value is the server's "scene" of an ad entry (ADItemEntity);
 * a value the app doesn't know maps to UNKNOWN.
 */
@Keep
enum class ADScene(val value: Int) {
    UNKNOWN(-1),
    SIGN_IN_PAGE(1),
    PLAY_HALF_PAGE(2),
    SERIES_STORE(3),
    PLAY_LIST_PAGE(4);

    companion object {
        fun fromValue(value: Int): ADScene = entries.firstOrNull { it.value == value } ?: UNKNOWN
    }
}
