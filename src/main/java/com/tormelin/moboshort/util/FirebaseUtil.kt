/*
 * Tags Crashlytics reports with the signed-in user's id and keeps VideoHttpRequest's retry-host
 * map in step with the Remote Config key httpRetryHost. initRemoteConfig first seeds the map from
 * the local cache, or from built-in pairs when nothing is cached, then fetches Remote Config and
 * listens for live updates. Each activation runs handleRemoteConfig, which replaces the map,
 * writes the raw JSON back to the cache and passes appProtect to CDAppProtect. All of this work
 * runs on the global IO coroutine scope.
 */
package com.tormelin.moboshort.util

import com.tormelin.component.architecture.KtCoroutineUtil
import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.core.http.VideoHttpRequest
import com.tormelin.moboshort.repository.AppBizDataManager
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import com.google.firebase.remoteconfig.ConfigUpdate
import com.google.firebase.remoteconfig.ConfigUpdateListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException
import com.google.firebase.remoteconfig.remoteConfig
import com.google.firebase.remoteconfig.remoteConfigSettings
import kotlinx.coroutines.launch
import org.json.JSONObject

object FirebaseUtil {

    /**
     * This flag is set before the launch, so a second call returns at once even while the first
     * call's work is still running.
     */
    private var remoteConfigInitialized = false

    fun reportFirebaseUser() {
        KtCoroutineUtil.globalIOCoroutineScope.launch {
            val userId = CDAccountManager.userInfo.id
            // Only positive ids are sent; an id of zero or below leaves the Crashlytics user id
            // unchanged.
            if (userId > 0) {
                Firebase.crashlytics.setUserId(userId.toString())
            }
        }
    }

    fun initRemoteConfig() {
        if (remoteConfigInitialized) {
            return
        }
        remoteConfigInitialized = true
        KtCoroutineUtil.globalIOCoroutineScope.launch {
            val cacheMap = AppBizDataManager.getLocalCache()?.getString("httpRetryHost")
            // A null value means nothing has been cached, so the built-in pairs apply. An empty
            // string is what handleRemoteConfig stores for a blank config, so it clears the map
            // rather than restoring the built-in pairs.
            if (cacheMap == null) {
                val defRetryHost = "video-api.example"
                val retryHost = "203.0.113.10"
                val defRetryHost2 = "pay.example"
                val retryHost2 = "pay-backup.example"
                val retryMap = HashMap<String, String>()
                retryMap[defRetryHost] = retryHost
                retryMap[defRetryHost2] = retryHost2
                VideoHttpRequest.setRetryHostMap(retryMap)
            } else if (cacheMap.isEmpty()) {
                val retryMap = HashMap<String, String>()
                VideoHttpRequest.setRetryHostMap(retryMap)
            } else {
                val retryMap = parseConfigJson(cacheMap)
                VideoHttpRequest.setRetryHostMap(retryMap)
            }

            val remoteConfig = Firebase.remoteConfig
            remoteConfig.setConfigSettingsAsync(remoteConfigSettings {
                // Within this interval fetchAndActivate serves cached values, while the update
                // listener below still delivers changes as they are published.
                minimumFetchIntervalInSeconds = 60 * 60 // 1小时
                fetchTimeoutInSeconds = 60
            })
            remoteConfig.fetchAndActivate()
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        handleRemoteConfig()
                    }
                }
            remoteConfig.addOnConfigUpdateListener(object : ConfigUpdateListener {
                override fun onUpdate(configUpdate: ConfigUpdate) {
                    // handleRemoteConfig runs whether or not the activation succeeded, reading
                    // whatever values are active.
                    remoteConfig.activate().addOnCompleteListener {
                        handleRemoteConfig()
                    }
                }

                override fun onError(error: FirebaseRemoteConfigException) {
                }
            })
        }
    }

    private fun handleRemoteConfig() {
        KtCoroutineUtil.globalIOCoroutineScope.launch {
            val remoteConfig = Firebase.remoteConfig
            val configJson = remoteConfig.getString("httpRetryHost")
            // A missing key reads as an empty string, which counts as blank, so this branch clears
            // the map and caches "".
            if (configJson.isBlank()) {
                val retryMap = HashMap<String, String>()
                VideoHttpRequest.setRetryHostMap(retryMap)
                AppBizDataManager.getLocalCache()?.putString("httpRetryHost", "")
            } else {
                val retryMap = parseConfigJson(configJson)
                VideoHttpRequest.setRetryHostMap(retryMap)
                AppBizDataManager.getLocalCache()?.putString("httpRetryHost", configJson)
            }

            val configJsonProtect = remoteConfig.getString("appProtect")
            CDAppProtect.applyAppProtect(configJsonProtect, true)
        }
    }

    /**
     * The input must be a top-level JSON object mapping each host to its retry host, such as
     * {"a.example":"b.example"}, which gives one entry. Blank keys are skipped, and optString
     * turns non-string values into text. Malformed JSON returns whatever entries were added before
     * the exception, which for unparseable text is an empty map.
     */
    private fun parseConfigJson(configJsonStr: String): HashMap<String, String> {
        val retryMap = HashMap<String, String>()
        try {
            val configJsonObj = JSONObject(configJsonStr)
            val keys = configJsonObj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                if (key.isBlank()) {
                    continue
                }
                val value = configJsonObj.optString(key)
                retryMap[key] = value
            }
        } catch (ex: Exception) {
        }
        return retryMap
    }

}
