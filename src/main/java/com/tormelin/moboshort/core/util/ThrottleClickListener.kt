package com.tormelin.moboshort.core.util

import android.os.SystemClock
import android.view.View
import java.util.concurrent.TimeUnit

/**
 * Runs block for a click only when interval has passed since the last click it let through;
 * clicks in between are dropped.
 */
class ThrottleClickListener(
    private val block: (View) -> Unit,
    interval: Long,
    unit: TimeUnit
) : View.OnClickListener {

    private val intervalMillis = unit.toMillis(interval)
    private var lastClickTime = 0L

    override fun onClick(v: View) {
        val now = SystemClock.elapsedRealtime()
        if (lastClickTime != 0L && now - lastClickTime < intervalMillis) return
        lastClickTime = now
        block(v)
    }
}
