/*
 * Reads a selected index from a JavaScript request, then asks the listener on the main dispatcher
 * to show the VIP pay view with the full params and that index.
 */
package com.tormelin.component.webviewcache

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * VIP支付页面显示处理器
 *
 * @param paramsData JS接口参数数据，包含支付选项等信息
 * @param listener WebView JS桥接监听器，用于通知业务层显示支付页面
 */
internal class ShowVipPayHandler(
    private val paramsData: CDJsInterfaceParamsData,
    private val listener: CDWebViewJsBridgeListener
) {

    /**
     * 处理显示VIP支付页面请求
     *
     * 从JavaScript的请求中提取选中索引，然后连同请求参数一起调用业务层的支付页面显示接口
     */
    suspend fun handle() {
        // 从请求参数中提取支付配置信息
        val paramsJson = paramsData.paramsJson
        // Falls back to 0 when selectIndex is absent or not a number.
        val selectIndex = paramsJson.optInt("selectIndex", 0)

        // 切换到主线程执行UI操作
        withContext(Dispatchers.Main) {
            // 调用业务层的支付页面显示接口
            listener.showVipPayView(paramsJson, selectIndex)
        }
    }
}
