package com.tormelin.moboshort.deeplink

import android.content.Intent
import com.tormelin.moboshort.core.AppGlobal
import com.tormelin.moboshort.core.biz.CDConfigs
import com.tormelin.moboshort.core.biz.NdAction
import com.tormelin.moboshort.core.http.VideoHttpRequest
import com.tormelin.moboshort.core.http.VideoHttpResponse
import com.tormelin.moboshort.deeplink.googleplayinstallreferrer.GooglePlayInstallReferrerManager
import com.tormelin.moboshort.deeplink.metainstallreferrer.MetaInstallReferrerManager
import com.tormelin.moboshort.report.base.ReportApiService
import com.tormelin.moboshort.report.base.ReportDeepLinkResult
import com.tormelin.moboshort.util.NdActionBizUtil

/**
 * Deep links that lead into a series or an ndaction: an ndaction that started the app, and the
 * Google Play and Meta install referrers, which the server decrypts (deeplink/upload) once per
 * install. A result opens on the activity in front; with none in front it waits for
 * checkPendingDeepLink.
 */
object DeepLinkManager : GooglePlayInstallReferrerManager.OnGooglePlayInstallReferrerListener,
    MetaInstallReferrerManager.OnMetaInstallReferrerListener {

    private var pendingSeriesId = 0L
    private var pendingNdAction = ""

    /**
     * Sends the raw referrer data to the server, which answers the series or link it leads to;
     * preUpload sends it to deeplink/preUpload instead of deeplink/upload.
     */
    suspend fun requestDeepLink(
        type: DeepLinkType,
        data: String,
        link: String,
        costMillis: Long,
        preUpload: Boolean,
        retryTimes: Int
    ): VideoHttpResponse<ReportDeepLinkResult> {
        val params = hashMapOf<String, Any>(
            "type" to type.name,
            "data" to data,
            "link" to link,
            "costTime" to costMillis,
            "retryTimes" to retryTimes
        )
        return VideoHttpRequest.httpExecuteWithRetry {
            val apiService = VideoHttpRequest.getApiService(ReportApiService::class.java)
            val requestBody = VideoHttpRequest.createRequestBody(params)
            if (preUpload) apiService.preUploadDeepLink(requestBody) else apiService.uploadDeepLink(requestBody)
        }
    }

    /**
     * The main screen's first start: runs an ndaction the app was opened with and starts the
     * install referrer queries (Google Play until one was handled, Meta on a new install).
     */
    fun handleIntent(splashIntent: Intent?) {
        val link = splashIntent?.dataString.orEmpty()
        if (NdAction.isNdAction(link)) {
            open(0L, link)
        }
        listenReferrers()
        GooglePlayInstallReferrerManager.startListeningInstallReferrer()
        if (CDConfigs.isNewInstall()) {
            MetaInstallReferrerManager.starFetchInstallReferrer()
        }
    }

    /** A rebuilt main screen takes over the referrer results still on their way. */
    fun handleRecreate() {
        listenReferrers()
    }

    /** Stops listening for referrer results; a result that arrives meanwhile waits in its manager. */
    fun reset() {
        GooglePlayInstallReferrerManager.registerListener(null)
        MetaInstallReferrerManager.registerListener(null)
    }

    /** Opens a result that arrived while no activity was in front. */
    fun checkPendingDeepLink() {
        if (pendingSeriesId > 0 || pendingNdAction.isNotBlank()) {
            open(pendingSeriesId, pendingNdAction)
        }
    }

    override fun onInstallReferrerReceived(seriesId: Long, ndAction: String, rawInstallReferrer: String, requestTs: Long) {
        open(seriesId, ndAction)
    }

    override fun onReferrerReceived(seriesId: Long, ndAction: String, rawInstallReferrer: String, requestTs: Long) {
        open(seriesId, ndAction)
    }

    private fun listenReferrers() {
        GooglePlayInstallReferrerManager.registerListener(this)
        MetaInstallReferrerManager.registerListener(this)
    }

    /** A series plays (ndaction playvideo); otherwise the link runs. */
    private fun open(seriesId: Long, ndAction: String) {
        val activity = AppGlobal.getResumedActivity()
        if (activity == null || activity.isFinishing) {
            pendingSeriesId = seriesId
            pendingNdAction = ndAction
            return
        }
        pendingSeriesId = 0L
        pendingNdAction = ""
        val action = if (seriesId > 0) "${NdAction.ND_ACTION_PREFIX}${NdAction.ND_ACTION_PLAY_VIDEO}(seriesId=$seriesId)" else ndAction
        NdActionBizUtil.handleNdAction(activity, action)
    }
}
