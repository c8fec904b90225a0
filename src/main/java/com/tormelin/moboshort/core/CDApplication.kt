/*
 * Exposes the running application and its contexts through static fields, filled in as the system
 * calls attachBaseContext and then onCreate.
 */
package com.tormelin.moboshort.core

import android.app.Application
import android.content.Context

abstract class CDApplication:Application() {
    companion object {
        lateinit var application: CDApplication
        lateinit var baseContext: Context
        lateinit var appContext: Context
    }
    fun initContext(context: Context){
        CDApplication.baseContext = context
    }


    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        initContext(base)
        application = this
    }

    override fun onCreate() {
        super.onCreate()
        initContext(applicationContext)
        application = this
        // appContext exists only after onCreate; here baseContext is replaced by
        // applicationContext.
        appContext = CDApplication.baseContext
    }
}
