/*
 * Lists four marquee kinds for the user center, including UNKNOWN.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep

@Keep
enum class UserCenterMarqueeType {
    VIP, SIGN_IN_CARD, LIMITED_CARD, UNKNOWN
}
