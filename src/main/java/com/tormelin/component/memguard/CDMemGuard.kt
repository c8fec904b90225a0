package com.tormelin.component.memguard

import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Memory watchdog: checks the Java heap every 30 s and, when more than 85% of the most the VM
 * allows is in use, logs it and asks the VM to collect.
 */
object CDMemGuard {
    private const val TAG = "CDMemGuard"
    private const val HIGH_USAGE = 0.85

    private var started = false

    @Synchronized
    fun init() {
        if (started) return
        started = true
        val executor = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "CDMemGuard").apply { isDaemon = true }
        }
        executor.scheduleWithFixedDelay({ check() }, 30, 30, TimeUnit.SECONDS)
    }

    private fun check() {
        val runtime = Runtime.getRuntime()
        val used = runtime.totalMemory() - runtime.freeMemory()
        if (used > runtime.maxMemory() * HIGH_USAGE) {
            Log.w(TAG, "heap high: $used of ${runtime.maxMemory()} bytes")
            System.gc()
        }
    }
}
