/*
 * Display styles for mixed pay items, each carrying an integer viewType.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep

@Keep
enum class MixPayLocalStyle(val viewType: Int) {
    //初始，无意义：
    UNDEFINE(-1),

    VIP_CARD(0),

    VIP_CELL(1),

    SIGN_IN_CARD(2),

    SIGN_IN_CELL(3),

    LIMITED_CARD(4),

    RECHARGE_85(5),

    RECHARGE_65(6),

    RECHARGE_FULL(7)


}
