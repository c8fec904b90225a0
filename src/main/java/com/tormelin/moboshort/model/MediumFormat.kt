package com.tormelin.moboshort.model

import androidx.annotation.Keep

/**
 * Container of one episode medium (EpisMedium.mediumFormat): a single MP4 file or an HLS stream.
 * Gson reads the constant's name.
 */
@Keep
enum class MediumFormat {
    MP4, HLS
}
