package com.tormelin.component.router

import com.didi.drouter.api.DRouter
import com.tormelin.component.router.biz.ISensorsDataModuleService

/**
 * Finds the services that the modules mark with DRouter's @Service.
 */
object CDRouter {

    /**
     * The service registered for the interface, or null when no module provides one.
     */
    fun <T> invokeRouterService(cls: Class<T>): T? = DRouter.build(cls).getService()

    fun getSensorsDataService(): ISensorsDataModuleService? =
        invokeRouterService(ISensorsDataModuleService::class.java)
}
