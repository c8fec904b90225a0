/*
 * Keeps the app's server config and popup-bubble config in memory, restores them from a
 * SharedPreferences file and refreshes them from the network. loadConfig should run first: it
 * fills serverConfig and backgroundConfig from the stored JSON, then starts requestServerConfig,
 * which replaces both fields and their stored copies when the server answers successfully. The
 * bubble methods use bubbleTimes as a cap and bubbleSec as a window length, and keep their count
 * in the same preferences.
 */
package com.tormelin.moboshort.core.serverconfig

import com.tormelin.component.architecture.KtCoroutineUtil
import com.tormelin.moboshort.core.CDApplication
import com.tormelin.moboshort.core.cache.SharedPrefsHelper
import com.tormelin.moboshort.core.http.VideoHttpRequest
import com.tormelin.moboshort.core.util.GsonUtil
import kotlinx.coroutines.launch

object ServerConfigManager {

    /**
     * 获取 SharedPreferences Helper（延迟初始化）
     */
    private val prefsLazy: Lazy<SharedPrefsHelper> = lazy { createPrefs() }

    private fun createPrefs(): SharedPrefsHelper {
        return SharedPrefsHelper(CDApplication.appContext, "serverConfig")
    }

    private val prefs: SharedPrefsHelper
        get() = prefsLazy.value

    var serverConfig: ServerConfigApiEntity = ServerConfigApiEntity()
    var backgroundConfig: ServerBackgroundConfigApiEntity = ServerBackgroundConfigApiEntity()

    fun requestServerConfig() {
        // Both requests run in turn in one IO coroutine, each in its own try, so a failed first
        // request still lets the popup request run; errors are dropped and the current values
        // stay.
        KtCoroutineUtil.globalIOCoroutineScope.launch {
            val apiService = VideoHttpRequest.getApiService(ServerConfigApiService::class.java)

            // 请求公共配置
            try {
                val response = VideoHttpRequest.httpExecuteWithRetry {
                    apiService.fetchServerConfig()
                }
                // A response is kept only when it has data and reports success; the stored JSON
                // lets loadConfig restore it on the next start.
                response.data?.let {
                    if (response.isSuccess) {
                        serverConfig = it
                        val str = GsonUtil.toJson(serverConfig)
                        prefs.putString("config", str)
                    }
                }
            } catch (e: Exception) {
            }

            // 请求弹窗配置
            try {
                val response = VideoHttpRequest.httpExecuteWithRetry {
                    val params = hashMapOf<String, Any>()
                    params["configType"] = 1

                    val requestBody = VideoHttpRequest.createRequestBody(params)
                    apiService.fetchBackgroundConfig(requestBody)
                }
                
                response.data?.let {
                    if (response.isSuccess) {
                        backgroundConfig = it
                        prefs.putString("backgroundConfig", GsonUtil.toJson(backgroundConfig))
                    }
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * 加载本地配置
     */
    fun loadConfig() {
        try {
            val str = prefs.getString("config", "")
            // A missing or blank entry keeps the default, and a parse that returns null falls back
            // to a fresh entity.
            if (!str.isNullOrBlank()) {
                serverConfig = GsonUtil.fromJson(str, ServerConfigApiEntity::class.java)
                    ?: ServerConfigApiEntity()
            }
            
            // 加载弹窗配置
            val backgroundStr = prefs.getString("backgroundConfig", "")
            if (!backgroundStr.isNullOrBlank()) {
                backgroundConfig = GsonUtil.fromJson(backgroundStr, ServerBackgroundConfigApiEntity::class.java) ?: ServerBackgroundConfigApiEntity()
            }
        } catch (e: Exception) {
            if (serverConfig == null) {
                serverConfig = ServerConfigApiEntity()
                prefs.putString("config", "")
            }
        }
        requestServerConfig()
    }

    fun onBubbleShown() {
        // A cap of zero or less turns bubble counting off.
        if (!(backgroundConfig.bubbleTimes > 0L)) return
        resetBubbleIfExpired()//上报之前 先重置一次
        val times = prefs.getLong("bubbleTimes", 0)
        prefs.putLong("bubbleTimes", times + 1)
    }

    /**
     * 检查是否可以弹弹窗
     * @return true 可以弹出 false 不能弹出
     */
    fun canShowBubble(): Boolean {
        // Example: with bubbleTimes 3 and a stored count of 2 this returns true; once
        // onBubbleShown stores 3 it returns false until the window resets the count.
        if (!(backgroundConfig.bubbleTimes > 0L)) return false
        resetBubbleIfExpired()
        val times = prefs.getLong("bubbleTimes", 0)
        return times < backgroundConfig.bubbleTimes
    }

    private fun resetBubbleIfExpired(){
        val now = System.currentTimeMillis()
        val lastResetTime = prefs.getLong("bubbleLastResetTime", 0)
        val bubbleSec = backgroundConfig.bubbleSec * 1000 // 转换为毫秒
        // 判断是否冷却期已过（相对时长）
        val shouldReset = now - lastResetTime >= bubbleSec
        if(shouldReset) {
            prefs.putLong("bubbleTimes", 0)
            prefs.putLong("bubbleLastResetTime", now)
        }
    }
}
