package com.tormelin.moboshort.core

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.tormelin.component.context.CDContext
import com.tormelin.component.core.CDComponent
import com.tormelin.moboshort.core.biz.CDConfigs
import java.lang.ref.WeakReference

/**
 * APP Global
 */
object AppGlobal {
    /**
     * Weak references, so this singleton never keeps a finished activity from being garbage
     * collected.
     */
    private var startedActivity:WeakReference<Activity>? = null
    private var resumedActivity:WeakReference<Activity>? = null
    private var createdActivity:WeakReference<Activity>? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    fun onActivityPreCreated(activity: Activity) {}

    fun onActivityStarted(activity: Activity) {
        startedActivity?.clear()
        startedActivity = WeakReference(activity)
    }

    fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    fun onActivityResumed(activity: Activity) {
        resumedActivity?.clear()
        resumedActivity = WeakReference(activity)
    }

    fun onActivityPaused(activity: Activity) {}

    fun onActivityStopped(activity: Activity) {}

    fun onActivityDestroyed(activity: Activity) {
        // References are dropped only when CDContext reports no remaining activities.
        if (CDContext.getActivityCount() == 0) {
            createdActivity?.clear()
            createdActivity = null

            resumedActivity?.clear()
            resumedActivity = null

            startedActivity?.clear()
            startedActivity = null

        }
        // The key must match the one built in onActivityCreated: the hash code as a string. A
        // pending link that this activity owns is dropped with it.
        CDConfigs.clearPending(activity.hashCode().toString())
    }

    fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        createdActivity?.clear()
        createdActivity = WeakReference(activity)
        // A pending activity link waiting for this activity's class passes to it, under its
        // hash-code key; onActivityDestroyed clears that same key.
        CDConfigs.clearPending(activity.hashCode().toString(),activity.javaClass)
    }

    fun getStartedActivity():Activity?{
        return startedActivity?.get()
    }

    fun getMainHandler():Handler{
        return mainHandler
    }

    fun getResumedActivity():Activity?{
        return resumedActivity?.get()
    }

    /**
     * Fetched from CDComponent once, then the cached instance is returned on later calls.
     */
    val cdComponent: CDComponent by lazy { CDComponent.getInstance() }

}
