/*
 * Fetches the Play Store install referrer, either through an Install Referrer API connection or
 * from a broadcast intent, sends it to DeepLinkManager for decryption and hands a non-empty result
 * to one registered listener. Both entry points check the persisted "hasHandledGPIR" flag and then
 * feed tryDecryptInstallReferrer, which runs requests one at a time under a mutex, sets that flag
 * and writes the result fields on the main thread. notifyListener fires only once both a listener
 * and a usable result exist, so registerListener may be called before or after the result arrives.
 * Result fields are kept in memory only.
 */
package com.tormelin.moboshort.deeplink.googleplayinstallreferrer

import android.content.Intent
import android.text.TextUtils
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.tormelin.component.architecture.KtCoroutineUtil
import com.tormelin.moboshort.core.CDApplication
import com.tormelin.moboshort.core.biz.CDConfigs
import com.tormelin.moboshort.core.cache.SharedPrefsHelper
import com.tormelin.moboshort.deeplink.DeepLinkManager
import com.tormelin.moboshort.deeplink.DeepLinkType
import com.tormelin.moboshort.report.base.ReportDeepLinkResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object GooglePlayInstallReferrerManager {

    interface OnGooglePlayInstallReferrerListener {
        fun onInstallReferrerReceived(seriesId: Long, ndAction: String, rawInstallReferrer: String, requestTs: Long)
    }

    private var installReferrerClient: InstallReferrerClient? = null

    //存内存，不持久化
    private var listener: OnGooglePlayInstallReferrerListener? = null
    private var requestTimestamp: Long = 0L
    private var seriesId: Long = 0L
    private var rawInstallReferrer: String = ""
    private var ndAction: String = ""

    /**
     * Both the API callback and the broadcast path can launch a decrypt; the lock makes their
     * requests run one after another rather than at the same time.
     */
    private val decryptMutex = Mutex() //解析请求串行执行

    private fun tryDecryptInstallReferrer(
        detail: GooglePlayInstallReferrerDetail,
        ts: Long
    ) {
        KtCoroutineUtil.globalIOCoroutineScope.launch {
            decryptMutex.withLock {
                val referrerUrl = detail.referrerUrl

                if (referrerUrl.isNullOrBlank()) return@withLock

                // The flag is set before the JSON check and the network request, so from here on
                // needsReferrerCheck returns false even if the request below fails or returns
                // nothing.
                markReferrerHandled()
                try {
                    val startTime = System.currentTimeMillis()
                    val detailJsonStr = detail.toJsonStr() ?: ""
                    if (detailJsonStr.isBlank()) return@withLock

                    val response = DeepLinkManager.requestDeepLink(
                        DeepLinkType.GOOGLE_PLAY_INSTALL_REFERRER_DECRYPT,
                        detailJsonStr,
                        "",
                        0L,
                        false,
                        0
                    )
                    if (response.isSuccess && response.data != null) {
                        val deepLink = (response.data as ReportDeepLinkResult)
                        // A result with no positive seriesId and no link is dropped: no fields are
                        // stored and any registered listener stays registered.
                        if (deepLink.seriesId <= 0 && deepLink.link.isNullOrBlank()) {
                            //解析结果为空，不通知
                        } else {
                            // Elapsed milliseconds, not a clock time: the caller's setup time plus
                            // the decrypt time, e.g. ts of 120 and a decrypt taking 800 gives 920.
                            val resultTimestamp = ts + System.currentTimeMillis() - startTime
                            // The fields are written and notifyListener is called on the main
                            // thread, so listener delivery happens there for this path.
                            withContext(Dispatchers.Main) {
                                this@GooglePlayInstallReferrerManager.rawInstallReferrer =
                                    detailJsonStr
                                this@GooglePlayInstallReferrerManager.seriesId = deepLink.seriesId

                                this@GooglePlayInstallReferrerManager.ndAction =
                                    deepLink.link

                                this@GooglePlayInstallReferrerManager.requestTimestamp =
                                    resultTimestamp
                                notifyListener()
                            }

                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        }

    }


    fun startListeningInstallReferrer() {
        if (!needsReferrerCheck()) {
            return
        }
        // An existing client is reused; if building one throws, the method returns without
        // connecting and nothing is recorded.
        if (installReferrerClient == null) {
            try {
                installReferrerClient =
                    InstallReferrerClient.newBuilder(CDApplication.appContext).build()
            } catch (_: Exception) {
                return
            }
        }

        // Measures the time from connection start to reading the referrer; this becomes the ts
        // passed on to the decrypt.
        val startTime = System.currentTimeMillis()
        installReferrerClient?.startConnection(
            object : InstallReferrerStateListener {// 一次性的
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                        if (installReferrerClient == null) {
                            return
                        }
                        try {
                            val response = installReferrerClient!!.installReferrer

                            val referrerUrl = response.installReferrer
                            val referrerClickTimestampSeconds =
                                response.referrerClickTimestampSeconds
                            val installBeginTimestampSeconds =
                                response.installBeginTimestampSeconds
                            val referrerClickTimestampServerSeconds =
                                response.referrerClickTimestampServerSeconds
                            val installBeginTimestampServerSeconds =
                                response.installBeginTimestampServerSeconds
                            val instantExperienceLaunched = response.googlePlayInstantParam
                            val installVersion = response.installVersion

                            // An empty referrer skips decryption without setting the handled flag,
                            // so a later call checks again.
                            if (!TextUtils.isEmpty(referrerUrl)) {
                                val detail = GooglePlayInstallReferrerDetail(
                                    referrerUrl,
                                    referrerClickTimestampSeconds,
                                    installBeginTimestampSeconds,
                                    referrerClickTimestampServerSeconds,
                                    installBeginTimestampServerSeconds,
                                    installVersion ?: "",
                                    instantExperienceLaunched,
                                    "googlePlayStoreApi"
                                )
                                // The decrypt is launched on the IO scope, so this callback
                                // returns straight away and the connection is closed below without
                                // waiting for it.
                                tryDecryptInstallReferrer(detail, System.currentTimeMillis() - startTime)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    // Runs for every response code, not just OK; dropping the client means the
                    // next start builds a fresh one.
                    installReferrerClient?.endConnection()
                    installReferrerClient = null
                }

                override fun onInstallReferrerServiceDisconnected() {
                }
            })
    }

    fun registerListener(listener: OnGooglePlayInstallReferrerListener?) {
        this.listener = listener
        this.notifyListener()
    }

    /**
     * All three checks must pass: a listener, a stored raw referrer, and either a positive
     * seriesId or a non-blank action.
     */
    private fun notifyListener() {
        val ln = listener ?: return

        if (rawInstallReferrer.isBlank()) return

        if (seriesId <= 0 && ndAction.isBlank()) return

        ln.onInstallReferrerReceived(
            seriesId, ndAction, rawInstallReferrer, requestTimestamp
        )
        // Each registration gets at most one callback; the stored result stays, so a later
        // registerListener receives the same values again.
        listener = null
    }

    /**
     * Requires both the remote config switch and an unset flag; the flag is read from the
     * "cdReportBiz" prefs file through a new helper on each call.
     */
    fun needsReferrerCheck(): Boolean {
        if (!CDConfigs.installReferrerEnabled) return false
        val spHelp = SharedPrefsHelper(CDApplication.appContext, "cdReportBiz")
        return !spHelp.getBoolean("hasHandledGPIR", false)
    }

    private fun markReferrerHandled() {
        val spHelp = SharedPrefsHelper(CDApplication.appContext, "cdReportBiz")
        spHelp.putBoolean("hasHandledGPIR", true)
    }

    fun handleBroadcast(intent: Intent) {
        KtCoroutineUtil.globalIOCoroutineScope.launch {
            val startTime = System.currentTimeMillis()
            // The referrer is taken from the intent's "referrer" extra; a missing or blank value
            // ends the coroutine before the flag is read.
            val referrer = intent.getStringExtra("referrer")

            if (referrer.isNullOrBlank()) return@launch

            if (!needsReferrerCheck()) {
                return@launch
            }

            // The two-argument detail carries only the referrer string and a "broadcastReceiver"
            // source label, in contrast to the full timestamp set that the API path supplies.
            tryDecryptInstallReferrer(
                GooglePlayInstallReferrerDetail(
                    referrer, "broadcastReceiver"
                ), System.currentTimeMillis() - startTime
            )
        }
    }
}
