/*
 * Registers one callback object with the Application and fans each activity event out to the
 * listeners in the order they were added. Two counters run alongside: created minus destroyed
 * activities, and started minus stopped ones, whose rise from zero and fall back to zero raise the
 * foreground and background notices. Listeners are held in plain lists and are never removed.
 */
package com.tormelin.component.context

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Tracks the app's activities: how many exist, whether the process is in the foreground, and
 * hands every activity lifecycle event to the registered listeners.
 */
object CDContext {

    interface OnActivityLifecycleListener {
        fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?)
        fun onActivityStarted(activity: Activity)
        fun onActivityResumed(activity: Activity)
        fun onActivityPaused(activity: Activity)
        fun onActivityStopped(activity: Activity)
        fun onActivitySaveInstanceState(activity: Activity, outState: Bundle)
        fun onActivityDestroyed(activity: Activity)
    }

    interface OnAppProcessVisibleListener {
        fun onForeground(currentActivity: Activity)
        fun onBackground(currentActivity: Activity)
    }

    /**
     * Plain lists with no locking; the framework delivers lifecycle callbacks on the main thread.
     */
    private val lifecycleListeners = ArrayList<OnActivityLifecycleListener>()
    private val visibleListeners = ArrayList<OnAppProcessVisibleListener>()
    private var activityCount = 0
    private var startedCount = 0

    /** Number of activities created and not yet destroyed. */
    fun getActivityCount(): Int = activityCount

    /**
     * Activities created before this call are never counted, so it belongs in application startup.
     */
    fun init(application: Application) {
        application.registerActivityLifecycleCallbacks(callbacks)
    }

    fun addActivityLifecycleListener(listener: OnActivityLifecycleListener) {
        lifecycleListeners.add(listener)
    }

    fun addAppProcessVisibleListener(listener: OnAppProcessVisibleListener) {
        visibleListeners.add(listener)
    }

    private val callbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            // Counted before the listeners run, so they already see this activity in
            // getActivityCount.
            activityCount++
            lifecycleListeners.forEach { it.onActivityCreated(activity, savedInstanceState) }
        }

        override fun onActivityStarted(activity: Activity) {
            lifecycleListeners.forEach { it.onActivityStarted(activity) }
            // Example: A starts (1, foreground); A opens B, B starts (2), A stops (1), so
            // switching screens raises no notice.
            if (++startedCount == 1) visibleListeners.forEach { it.onForeground(activity) }
        }

        override fun onActivityResumed(activity: Activity) {
            lifecycleListeners.forEach { it.onActivityResumed(activity) }
        }

        override fun onActivityPaused(activity: Activity) {
            lifecycleListeners.forEach { it.onActivityPaused(activity) }
        }

        override fun onActivityStopped(activity: Activity) {
            lifecycleListeners.forEach { it.onActivityStopped(activity) }
            // Only the stop that leaves no started activity reports background, passing that last
            // activity.
            if (--startedCount == 0) visibleListeners.forEach { it.onBackground(activity) }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            lifecycleListeners.forEach { it.onActivitySaveInstanceState(activity, outState) }
        }

        override fun onActivityDestroyed(activity: Activity) {
            // Counted down before the listeners run.
            activityCount--
            lifecycleListeners.forEach { it.onActivityDestroyed(activity) }
        }
    }
}
