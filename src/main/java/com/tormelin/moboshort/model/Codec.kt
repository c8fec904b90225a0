package com.tormelin.moboshort.model

import androidx.annotation.Keep

/**
 * Video codec of one episode medium (EpisMedium.codec). Gson reads the constant's name.
 */
@Keep
enum class Codec {
    H264, H265
}
