package com.tormelin.moboshort.core.biz

import android.os.Environment
import com.tormelin.moboshort.core.CDApplication
import com.tormelin.moboshort.core.util.StorageUtil

object CDConfigs {
    var debugMode = false
    var appId = "683002001" //应用唯一标识
    var accessKey = "" //toc秘钥
    var secretKey = "" //tos秘钥
    var clientTag = "moboshort-Android-GP" //渠道号

    var versionCode = 531

    // Version of the app configuration, sent to web pages as configVer
    var configVer = 1

    // Whether the Google Play install referrer is read and sent for decryption
    var installReferrerEnabled = true

    // Whether the first ad revenue upload of a run is sent as the first one (isFirst = 1)
    var uploadRevenue = true

    //帧转码接口
    var videoApiHost = "https://videoapi-hk.service.example/"

    //短剧接口
    var apiHost = "https://api.service.example/"

    // Base URL of the short-drama API requests until the gateway names another host
    val baseUrl: String
        get() = apiHost

    //候选地址列表，当前url请求不通时的线上候选地址 用于短剧接口
    var fallbackEnabled = true

    //用户中心ID
    var userAppId = 683301L

    //Biz平台
    var bizId = 201L

    //短剧ID
    var shortId = 6833L

    //短剧支付ID
    val mpayId = 6833L

    //短剧支付域名
    var mpayHost = "https://mpay.service.example"

    //支付版本
    var payVersion = 1L

    // Merchant of the short-drama app at the pay server: its business platform
    fun payMerchantId(): Long = bizId

    // The app's key at the pay server
    fun payKey(): String = accessKey

    // Version of the recharge item configuration, the pay version
    fun rechargeItemConfigVersion(): Int = payVersion.toInt()

    // Pay version 2 and later recharge through the V2 channel
    fun isRechargeChannelV2(): Boolean = payVersion >= 2

    // AppsFlyer's id of this install, sent along with each request once known
    var afuid: String? = null

    // Whether AppsFlyer's conversion data and deep links are listened to
    var appsflyerEnabled = true

    fun isAppsflyerEnabled(): Boolean = appsflyerEnabled

    // Use the server's default language when it has no strings for the current one
    var isFallbackToDefaultLang = true

    var storageRoot = ""//外存根目录
    var cacheDirOverride: String? = null//默认此值为空

    // True in the process that runs the first launch after install
    private var newInstall = false

    fun handleFirstLaunch(isFirst: Boolean) {
        newInstall = isFirst
    }

    fun isNewInstall(): Boolean = newInstall

    // True once the main screen has run its first-start checks in this process; a rebuilt main
    // screen skips them
    private var initDone = false

    fun isInitDone(): Boolean = initDone

    fun setInitDone(done: Boolean) {
        initDone = done
    }

    // Set while the main screen waits to be rebuilt; MainActivity clears it when it rebuilds
    private var needRecreate = false

    fun setNeedRecreate(need: Boolean) {
        needRecreate = need
    }

    private var pendingOwner = ""
    var pendingLink = ""
        private set

    private var pendingActivityLink = ""
    private var activityClass: Class<*>? = null

    fun clearPending(owner: String) {
        // Only the current owner can clear a non-blank pending link; the registered activity class
        // is dropped with it.
        if (pendingLink.isNotBlank() && owner == pendingOwner) {
            activityClass = null
            setPending("", "")
        }
    }

    fun clearPending(owner: String, clazz: Class<*>) {
        // Hands the activity link to a different owner when the registered class matches: it
        // becomes pendingLink under the new owner and the activity slot is emptied.
        if (pendingActivityLink.isNotBlank() && activityClass !== null && clazz == activityClass && owner != pendingOwner) {
            activityClass = null
            setPending(pendingActivityLink, owner)
            pendingActivityLink = ""
        }
    }

    fun setPending(activityLink: String, owner: String) {
        pendingLink = activityLink
        pendingOwner = owner
    }

    fun setPendingActivity(activityLink: String, targetClass: Class<*>) {
        pendingActivityLink = activityLink
        activityClass = targetClass
    }

    val rootDir: String
        /**
         * 应用根目录
         */
        get() = StorageUtil.rootPath(CDApplication.appContext)
    val storageDir: String
        /**
         * 优先使用外部存储路径，如果没有，则使用内部存储路径
         */
        get() {
            // Resolved once and cached: a non-blank storageRoot, including one set from outside,
            // skips both lookups. External storage is used when mounted or not removable.
            if (storageRoot.isBlank() && (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState() || !Environment.isExternalStorageRemovable())) {
                storageRoot = StorageUtil.externalPath(CDApplication.appContext)
            }
            // Falls back to the app root path when the external path is blank or unavailable.
            if (storageRoot.isBlank()) {
                storageRoot = StorageUtil.rootPath(CDApplication.appContext)
            }
            return storageRoot
        }

    fun getWatermarkCacheDir(ts: String): String {
        return rootDir + "/watermarkCache/" + ts
    }

    val videoCacheDir: String
        get() = rootDir + "/videoCache"

    /**
     * Lives under storageDir, which may be external, unlike the rootDir-based caches.
     */
    val userBizDir: String
        get() = storageDir + "/userBiz"

    val cacheDir: String
        get() = userBizDir + "/cache"

    val subtitlesDir: String
        get() = rootDir + "/subtitles"

    val splashImageCacheDir: String
        get() = rootDir + "/splashImageCache"


    val popActivityCacheDir: String
        get() = rootDir + "/popActivityCache"

    val nonUserBizDir: String
        get() = storageDir + "/nonUserBiz"

    val nonUserCacheDir: String
        get() = nonUserBizDir + "/cache"

}
