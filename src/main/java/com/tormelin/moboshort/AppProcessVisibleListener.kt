/*
 * Reacts to the app moving between foreground and background. Going to the background stops
 * listening for new messages. Coming to the foreground, when the check passes, runs onVisible,
 * which refreshes pay status, checks pending deep links and restarts message listening.
 */
package com.tormelin.moboshort

import android.app.Activity
import com.tormelin.component.context.CDContext
import com.tormelin.moboshort.deeplink.DeepLinkManager
import com.tormelin.moboshort.repository.PayBizManager
import com.tormelin.moboshort.ui.customerservice.db.CDCustomService
import com.tormelin.moboshort.ui.splash.SplashActivity

/**
 * 应用进程可见性监听器
 * 用于监听应用在前台和后台之间的切换
 */
class AppProcessVisibleListener : CDContext.OnAppProcessVisibleListener {

    /**
     * 应用回到前台后执行的处理
     * 由 onForeground 在满足条件时调用
     */
    fun onVisible() {
        // 刷新支付状态
        PayBizManager.checkPayStatus()

        // 检查是否有待处理的深度链接
        DeepLinkManager.checkPendingDeepLink()

        // 开始监听新消息
        CDCustomService.startListenNewMessage()
    }

    /**
     * 应用变为后台状态时的回调
     * 当应用从前台切换到后台时触发
     */
    override fun onBackground(currentActivity: Activity) {

        // 从前台切换到后台时停止监听新消息
        CDCustomService.stopListenNewMessage()
    }

    /**
     * 应用变为前台状态时的回调
     * 仅当只有一个 Activity 且不是启动页时执行 onVisible
     */
    override fun onForeground(currentActivity: Activity) {
        // Runs onVisible only when exactly one activity is counted and it is not the splash
        // screen, so returning with two activities open skips it.
        if (CDContext.getActivityCount() == 1 && currentActivity !is SplashActivity) {
            onVisible()
        }
    }

}
