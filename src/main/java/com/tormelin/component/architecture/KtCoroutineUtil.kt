/*
 * Holds one shared IO scope and one main scope for the process, and builds further named IO scopes
 * on request.
 */
package com.tormelin.component.architecture

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob

/**
 * Process-wide coroutine scopes. A failed child never cancels its scope (SupervisorJob).
 */
object KtCoroutineUtil {

    val globalIOCoroutineScope: CoroutineScope = ioCoroutineScope("GlobalIO")

    private val mainScope: CoroutineScope = MainScope()

    /**
     * Each call makes an independent scope with its own job.
     */
    fun ioCoroutineScope(name: String): CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName(name))

    fun mainCoroutineScope(): CoroutineScope = mainScope
}
