package com.tormelin.moboshort

import android.app.Activity
import android.os.Bundle
import com.tormelin.component.context.CDContext
import com.tormelin.moboshort.core.AppGlobal

/**
 * 全局 Activity 生命周期监听器
 *
 * 作用：接收 Activity 的生命周期事件，并将其转发给 AppGlobal 处理。
 */
class AppActivityLifecycleListener : CDContext.OnActivityLifecycleListener {
    /**
     * Activity 创建回调
     *
     * @param activity 被创建的 Activity 实例
     * @param savedInstanceState 之前保存的实例状态（如果有）
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // savedInstanceState is null on a fresh start and non-null on recreation, so AppGlobal can
        // tell them apart.
        AppGlobal.onActivityCreated(activity, savedInstanceState)
    }

    /**
     * Activity 销毁回调
     *
     * @param activity 被销毁的 Activity 实例
     */
    override fun onActivityDestroyed(activity: Activity) {
        // Every callback is forwarded unchanged. No activity is filtered out, including
        // SplashActivity.
        AppGlobal.onActivityDestroyed(activity)
    }

    /**
     * Activity 暂停回调
     *
     * @param activity 被暂停的 Activity 实例
     */
    override fun onActivityPaused(activity: Activity) {
        AppGlobal.onActivityPaused(activity)
    }

    /**
     * Activity 恢复回调
     *
     * @param activity 被恢复的 Activity 实例
     */
    override fun onActivityResumed(activity: Activity) {
        AppGlobal.onActivityResumed(activity)
    }

    /**
     * Activity 保存状态回调
     *
     * @param activity 正在保存状态的 Activity 实例
     * @param outState 用于存储状态的 Bundle 对象
     */
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        // Whatever AppGlobal writes into outState comes back as savedInstanceState when this
        // activity is recreated.
        AppGlobal.onActivitySaveInstanceState(activity, outState)
    }

    /**
     * Activity 启动回调
     *
     * @param activity 被启动的 Activity 实例
     */
    override fun onActivityStarted(activity: Activity) {
        AppGlobal.onActivityStarted(activity)
    }

    /**
     * Activity 停止回调
     *
     * @param activity 被停止的 Activity 实例
     */
    override fun onActivityStopped(activity: Activity) {
        AppGlobal.onActivityStopped(activity)
    }
}
