/*
 * Reads an event name and its parameter object from a JavaScript request and converts the
 * parameters to a map. On the main dispatcher it then builds a JsEventDispatchTask from the
 * interface, the name and the map. Any exception on this path is caught and dropped, so the caller
 * never sees a failure.
 */
package com.tormelin.component.webviewcache

import com.tormelin.component.webviewcache.util.JsonMapConverter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * JavaScript事件请求处理器
 *
 * @param paramsData JS接口参数数据，包含事件名称和参数
 * @param jsInterface JS内部交互接口，事件分发时使用
 */
internal class JsEventRequestHandler(
    private val paramsData: CDJsInterfaceParamsData,
    private val jsInterface: CDJsInterface
) {

    /**
     * 处理JavaScript事件请求
     *
     * 读取事件名称和参数，并在主线程上分发该事件
     */
    suspend fun handle() {
        try {
            // 从请求参数中提取事件名称和参数
            val paramsJson = paramsData.paramsJson
            // A missing key yields the empty default, which the blank check below then rejects.
            val eventName = paramsJson.optString("eventName", "")

            // 如果事件名称为空，直接返回
            if (eventName.isBlank()) {
                return
            }

            // 将JSON格式的事件参数转换为Map格式
            val eventParams = paramsJson.optJSONObject("eventParams") ?: JSONObject()
            // A missing or non-object eventParams has already become an empty JSONObject, and a
            // failed conversion falls back to an empty map, so dispatch still goes ahead.
            val eventParamsMap = try {
                JsonMapConverter.toMap(eventParams)
            } catch (e: Exception) {
                // 如果转换失败，使用空Map作为默认值
                HashMap()
            }

            // 切换到主线程执行事件分发
            withContext(Dispatchers.Main) {
                JsEventDispatchTask(
                    jsInterface,
                    eventName,
                    eventParamsMap
                )
            }
        } catch (e: Exception) {
            // 捕获处理过程中的任何异常
        }
    }
}
