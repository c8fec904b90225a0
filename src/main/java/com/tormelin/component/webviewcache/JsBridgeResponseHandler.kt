/*
 * Forwards one JavaScript bridge request, named by eventName, to the listener attached to the
 * WebView, and sends any non-empty result back. The listener runs on the main dispatcher. The
 * result is written into the same params object before responseToWebView is called, so that object
 * carries both the request and its response.
 */
package com.tormelin.component.webviewcache

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * JavaScript桥接响应处理器
 *
 * @param paramsData JS接口参数数据，包含请求参数
 * @param jsInterface JS内部交互接口，用于向WebView发送响应
 * @param eventName 事件名称，用于标识具体的JavaScript请求类型
 */
internal class JsBridgeResponseHandler(
    private val paramsData: CDJsInterfaceParamsData,
    private val jsInterface: CDJsInterface,
    private val eventName: String
) {

    /**
     * 处理JavaScript桥接请求
     *
     * 通过WebView的JS桥接监听器处理请求，并将非空结果返回给JavaScript端
     */
    suspend fun handle() {
        // A missing WebView or listener makes the safe call below yield null, and then nothing is
        // sent back.
        val paramsJson = paramsData.paramsJson

        // 切换到主线程处理JS桥接请求
        val result = withContext(Dispatchers.Main) {
            // 通过WebView的JS桥接监听器处理具体的业务逻辑
            jsInterface.webView?.cdJsBridgeListener?.onReceiveJsBridgeRequest(
                eventName,
                paramsJson
            )
        }

        // 如果有处理结果，将结果返回给JavaScript端
        if (result != null && result.isNotEmpty()) {
            // 构造响应参数
            paramsData.respData = result
            // 发送响应到WebView
            jsInterface.responseToWebView(paramsData)
        }
    }
}
