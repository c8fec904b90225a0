/*
 * Handles push messaging for the app: it gets the Firebase token, reports it to the server, turns
 * incoming data messages into notifications with downloaded images, and opens a message's action
 * when the user taps it. A tap reaches the app as a Bundle, which is converted to JSON and either
 * opened at once through handlePushBundle or stored under "pushMsg" by
 * flagDelayExecutePushMessage, for handleCachedPushMessage to open later. Opening runs the
 * message's action, then reports the click to analytics and to the server. The object holds two
 * pieces of state: the cached token and a one-time init flag.
 */
package com.tormelin.moboshort.push

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.tormelin.component.architecture.KtCoroutineUtil
import com.tormelin.moboshort.R
import com.tormelin.moboshort.SAEvent
import com.tormelin.moboshort.core.CDApplication
import com.tormelin.moboshort.core.biz.SensorsDataHelper
import com.tormelin.moboshort.core.http.VideoHttpRequest
import com.tormelin.moboshort.core.imageloader.CDImageLoader
import com.tormelin.moboshort.core.util.GsonUtil
import com.tormelin.moboshort.core.util.ImageUtil
import com.tormelin.moboshort.core.util.NotificationUtil
import com.tormelin.moboshort.core.util.dpToPx
import com.tormelin.moboshort.core.util.dpToPxInt
import com.tormelin.moboshort.model.LocalNdActionExtraParams
import com.tormelin.moboshort.repository.AppBizDataManager
import com.tormelin.moboshort.repository.service.PushApiService
import com.tormelin.moboshort.ui.splash.SplashActivity
import com.tormelin.moboshort.util.NdActionBizUtil
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object PushManager {

    /**
     * Guards init so the Firebase setup is launched only once per process.
     */
    private var initialized = false

    /**
     * Last known device token, kept in memory only; an empty string means it is not known yet, and
     * only registerToken and tryRegisterToken set it.
     */
    private var pushToken: String = ""

    /**
     * 尝试上报 token
     */
    fun tryRegisterToken() {
        // Reports the cached token if there is one, otherwise asks Firebase; any exception is
        // printed and nothing is retried here.
        KtCoroutineUtil.globalIOCoroutineScope.launch {
            try {
                // 先判断本地缓存是否有token
                if (pushToken.isNotEmpty()) {
                    realReportToken(pushToken)
                    return@launch
                }
                // getFirebaseToken does not wait for the token task, so if the task has not
                // finished yet this returns "" and nothing is reported on this call.
                val firebaseToken = getFirebaseToken()
                if (firebaseToken.isNotEmpty()) {
                    pushToken = firebaseToken
                    realReportToken(firebaseToken)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 重置推送未读数
     */
    fun resetPushUnreadCount() {
        KtCoroutineUtil.globalIOCoroutineScope.launch {
            // The request body carries no extra fields, only what createRequestBody adds by
            // default.
            VideoHttpRequest.httpExecuteWithRetry {
                val params = VideoHttpRequest.createRequestBody()
                val pushApiService = VideoHttpRequest.getApiService(PushApiService::class.java)
                pushApiService.clearBadge(params)
            }
        }
    }

    /**
     * 上报推送是否开启
     */
    suspend fun reportPushNotifyEnable(enableNotify: Boolean) = withContext(Dispatchers.IO) {
        // The only field sent is "appNotify", holding the caller's current permission state.
        val params = hashMapOf<String,Any?>()
        params["appNotify"] = enableNotify
        VideoHttpRequest.httpExecuteWithRetry {
            val paramsBody = VideoHttpRequest.createRequestBody(params)
            val pushApiService = VideoHttpRequest.getApiService(PushApiService::class.java)
            pushApiService.appNotify(paramsBody)
        }
    }

    /**
     * 上报推送消息打开
     */
    fun reportOpenPushMessage(pushJsonStr: String) {
        KtCoroutineUtil.globalIOCoroutineScope.launch {
            // Invalid or unparseable JSON gives null, and the whole report is then skipped
            // silently.
            val pushMessage = PushMessage.fromJsonStr(pushJsonStr)
            pushMessage ?: return@launch
            // 上报神策
            val pushCustomObj = pushMessage.customObj
            // Missing custom fields become "" so each analytics key is still sent.
            val saParams = hashMapOf<String, Any?>(
                "push_id" to (pushCustomObj?.pushId ?: ""),
                "push_type" to (pushCustomObj?.pushType ?: ""),
                "push_title" to pushMessage.title,
                "push_content" to pushMessage.pushContent,
                "push_style" to (pushCustomObj?.pushStyle ?: "")
            )
            SensorsDataHelper.reportEvent("pushClick", saParams)
            SensorsDataHelper.reportOperationPositionClick(
                SAEvent.pageEvent.id, SAEvent.pageEvent.name,
                operationItem = pushCustomObj?.getOperationItem()
            )

            // 上报服务器
            if (pushMessage.messageId.isNullOrBlank()) {
                return@launch
            }
            val params = hashMapOf<String, Any?>()
            params["messageId"] = pushMessage.messageId
            VideoHttpRequest.httpExecuteWithRetry {
                val jsonBody = VideoHttpRequest.createRequestBody(params)
                val pushApiService = VideoHttpRequest.getApiService(PushApiService::class.java)
                pushApiService.awakeByPush(jsonBody)
            }
        }
    }

    /**
     * 注册token
     */
    fun registerToken(token: String) {
        // Blank tokens are ignored so they cannot overwrite a good cached token.
        if (token.isBlank()) {
            return
        }
        pushToken = token
        KtCoroutineUtil.globalIOCoroutineScope.launch {
            try {
                realReportToken(token)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The blank check also covers whitespace-only tokens coming from tryRegisterToken, which only
     * tests isNotEmpty.
     */
    private suspend fun realReportToken(token: String): Unit = withContext(Dispatchers.IO) {
        if (token.isBlank()) {
            return@withContext
        }
        val params = hashMapOf<String, Any?>().apply {
            this["deviceToken"] = token
        }
        VideoHttpRequest.httpExecuteWithRetry {
            val tokenJsonBody = VideoHttpRequest.createRequestBody(params)
            val pushApiService = VideoHttpRequest.getApiService(PushApiService::class.java)
            pushApiService.uploadDeviceToken(tokenJsonBody)
        }
    }

    /**
     * 是否有 推送消息id，来判断是否推送的数据
     */
    fun isPushBundle(bundle: Bundle?): Boolean {
        // A bundle counts as a push only if PushMessage finds a message id in it.
        return PushMessage.hasMessageId(bundle)
    }

    /**
     * 初始化方法
     */
    fun init() {
        // The flag is set before the async work starts, so a second call made while setup is still
        // running also returns early.
        if (initialized) {
            return
        }
        initialized = true
        KtCoroutineUtil.globalIOCoroutineScope.launch {
            // 打开BigQuery下行消息导出
            FirebaseMessaging.getInstance().setDeliveryMetricsExportToBigQuery(true)

            // 保存push token
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val token = task.result
                    token?.let {
                        registerToken(token)
                    }
                }
            }
        }
    }

    /**
     * 处理自定义的推送通知（普通app）
     */
    fun handleReceivedPushMessage(
        notification: RemoteMessage.Notification?,
        pushDataMap: Map<String, String>
    ) {
        KtCoroutineUtil.globalIOCoroutineScope.launch {
            try {
                // The FCM data map is turned into JSON so that the same PushMessage parser handles
                // both data messages and tapped bundles.
                val jsonStr = GsonUtil.toJson(pushDataMap)
                val pushMessage = PushMessage.fromJsonStr(jsonStr)
                val action = pushMessage?.act
                // 直接处理推送消息
                if (pushMessage == null || action == null || action.isBlank()) {
                    return@launch
                }

                val intent = Intent(CDApplication.appContext, SplashActivity::class.java)
                // The message fields are written into the intent that the notification launches,
                // so a tap opens SplashActivity with them as extras.
                pushMessage.writeIntoIntent(intent)

                val smallImage = pushMessage.smallImage
                val smallImage2 = pushMessage.smallImage2
                // Each notification gets a random id, so new ones usually appear alongside earlier
                // ones instead of replacing them.
                val notifyId = Random.nextInt()
                // 异步处理
                var smallImageBitMap: Bitmap? = null
                // The image is downloaded at 69x92 dp and given 4 dp rounded corners. Any failure
                // is swallowed, so the notification is still shown without the image.
                if (smallImage?.isNotEmpty() == true) {
                    try {
                        val bitmap = CDImageLoader.downloadImage(
                            CDApplication.appContext, smallImage,
                            width = 69.dpToPxInt(),
                            height = 92.dpToPxInt()
                        )
                        smallImageBitMap = ImageUtil.roundBitmap(bitmap, 4.dpToPx())
                        // Only the rounded result is passed on; the downloaded bitmap is recycled
                        // right after rounding.
                        bitmap?.recycle()
                    } catch (e: Exception) {
                    }
                }

                // The second image goes through the same download-and-round steps and the same
                // silent failure handling as the first.
                var smallImageBitMap2: Bitmap? = null
                if (smallImage2?.isNotEmpty() == true) {
                    try {
                        val bitmap = CDImageLoader.downloadImage(
                            CDApplication.appContext, smallImage2,
                            width = 69.dpToPxInt(),
                            height = 92.dpToPxInt()
                        )
                        smallImageBitMap2 = ImageUtil.roundBitmap(bitmap, 4.dpToPx())
                        bitmap?.recycle()
                    } catch (e: Exception) {
                    }
                }
                // The notification is posted on the main thread once both image steps have
                // finished.
                withContext(Dispatchers.Main) {
                    NotificationUtil.showNotification(
                        CDApplication.appContext,
                        notifyId,
                        R.mipmap.ic_launcher,
                        pushMessage.title,
                        pushMessage.subTitle,
                        pushMessage.label,
                        pushMessage.button,
                        intent,
                        smallImageBitMap,
                        smallImageBitMap2,
                        pushMessage.pushStyle
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 处理缓存中的有push消息
     */
    fun handleCachedPushMessage(baseActivity: FragmentActivity) {
        KtCoroutineUtil.globalIOCoroutineScope.launch {
            // 处理缓存中的消息
            try {
                // The cached JSON is opened on the main thread because handling its action works
                // with the activity.
                AppBizDataManager.getLocalCache()?.getString("pushMsg")?.let { cachedPushMessage ->
                    if (cachedPushMessage.isNotBlank()) {
                        withContext(Dispatchers.Main) {
                            openPushMessage(baseActivity, cachedPushMessage)
                        }
                    }
                }
            } catch (_: Exception) {
            } finally {
                // 清除推送消息
                try {
                    // The entry is removed even when opening failed, so a cached message is acted
                    // on at most once.
                    AppBizDataManager.getLocalCache()?.remove("pushMsg")
                } catch (_: Exception) {}
            }
        }
    }

    fun getFirebaseToken(): String {
        val task = FirebaseMessaging.getInstance().token
        // isSuccessful is false while the task is still pending, so this returns "" until Firebase
        // has produced a token.
        return if (task.isSuccessful) task.result ?: "" else ""
    }

    /**
     * 标记延时执行推送消息
     */
    fun flagDelayExecutePushMessage(pushBundle: Bundle) {
        // There is only one "pushMsg" slot, so a newer bundle overwrites any message that has not
        // been handled yet.
        KtCoroutineUtil.globalIOCoroutineScope.launch {
            try {
                // convert to jsonStr
                val pushJsonStr = PushMessage.bundleToJsonStr(pushBundle)
                // cache the jsonStr
                AppBizDataManager.getLocalCache()?.putString("pushMsg", pushJsonStr)
            } catch (_: Exception) {}
        }
    }

    /**
     * 打开push消息
     */
    fun openPushMessage(baseActivity: FragmentActivity, pushMessageJsonStr: String) {
        try {
            // Invalid JSON or a blank action returns before anything is reported; the report is
            // only made after handleNdAction has been called.
            val pushMessage = PushMessage.fromJsonStr(pushMessageJsonStr)
            pushMessage ?: return
            if (pushMessage.act.isNullOrBlank()) {
                return
            }
            // saPageEvent and saWidgetEvent are both set to SAEvent.pageEvent.
            LocalNdActionExtraParams(
                saPageEvent = SAEvent.pageEvent,
                saWidgetEvent = SAEvent.pageEvent,
            ).let { ndActionExtraParams ->
                NdActionBizUtil.handleNdAction(baseActivity, pushMessage.act, ndActionExtraParams)
            }
            // 上报 openPush
            reportOpenPushMessage(pushMessageJsonStr)
        } catch (_: Exception) {}
    }

    /**
     * 处理push Bundle
     */
    fun handlePushBundle(baseActivity: FragmentActivity, pushBundle: Bundle) {
        // A bundle that converts to null or blank JSON is dropped without opening anything.
        val pushMessageJsonStr = PushMessage.bundleToJsonStr(pushBundle)
        if (pushMessageJsonStr.isNullOrBlank()) {
            return
        }
        openPushMessage(baseActivity, pushMessageJsonStr)
    }
}
