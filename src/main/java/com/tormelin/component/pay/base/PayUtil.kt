package com.tormelin.component.pay.base

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Shared pieces of the pay module.
 */
object PayUtil {
    /**
     * IO scope of the pay module's background work (billing queries, server calls); a failed child
     * never cancels the others.
     */
    val ioLoaderScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("CDPay"))
}
