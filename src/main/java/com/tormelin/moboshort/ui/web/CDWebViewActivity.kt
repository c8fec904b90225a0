/*
 * Hosts a web page in a full-screen activity with its own toolbar and a loading or error overlay,
 * and returns recharge data to a caller that asked for a result. onCreate reads the launch extras,
 * adds the app's common query parameters to the URL, and attaches the clients, the JS bridge
 * handler and the recharge-event observers before the first load. The page stays invisible until
 * onPageFinished either reveals it or shows the error view, depending on the loadError flag set by
 * onReceivedError. Page file uploads open the system image picker, and onActivityResult hands the
 * chosen image back through the stored upload callback.
 */
package com.tormelin.moboshort.ui.web

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.core.view.WindowInsetsCompat
import com.tormelin.component.systembar.InitialMargin
import com.tormelin.component.systembar.InitialPadding
import com.tormelin.component.systembar.doOnApplyWindowInsets
import com.tormelin.component.systembar.getBottomSafeInsets
import com.tormelin.component.systembar.getTopSafeInsets
import com.tormelin.component.systembar.removeOnApplyWindowInsetsListener
import com.tormelin.component.webviewcache.CDWebView
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.AppGlobal
import com.tormelin.moboshort.core.CDApplication
import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.core.base.BaseBizActivity
import com.tormelin.moboshort.core.biz.CDConfigs
import com.tormelin.moboshort.core.biz.SensorsDataHelper
import com.tormelin.moboshort.core.langresource.CDLanguageBizManager
import com.tormelin.moboshort.core.util.AppUtil
import com.tormelin.moboshort.core.util.DisplayUtil
import com.tormelin.moboshort.core.util.PhotoUriUtil
import com.tormelin.moboshort.core.util.setGone
import com.tormelin.moboshort.core.util.setInvisible
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.model.LocalRechargeResult
import com.tormelin.moboshort.repository.AppBizDataManager
import com.tormelin.moboshort.setLightSystemBar
import com.tormelin.moboshort.util.DateTimeUtil
import com.jeremyliao.liveeventbus.LiveEventBus
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import com.sensorsdata.analytics.android.sdk.jsbridge.JSHookAop
import java.io.File

class CDWebViewActivity : BaseBizActivity(), View.OnClickListener {
    /**
     * The page's pending file-upload request. onActivityResult sets it back to null once it has
     * answered it.
     */
    private var uploadCallback: ValueCallback<Array<Uri>>? = null

    private var jsBridgeHandler: CDBizJsBridgeHandler? = null

    /**
     * Only onReceivedError sets this, and only to true. Nothing in the class clears it, so after
     * one failed load every later onPageFinished keeps the error view.
     */
    private var loadError = false

    /**
     * Tracks onResume and onPause, so onPageFinished can tell the web view whether it is on
     * screen.
     */
    private var resumed = false

    private var webView: CDWebView? = null

    private var loadingStatusTextView: TextView? = null

    private var loadingErrorView: ImageView? = null

    private var loadingProgressBar: ProgressBar? = null

    private var loadingContainer: View? = null

    private var closeButton: TextView? = null

    private var titleView: TextView? = null

    private var backButton: View? = null

    private var toolbarRootView: View? = null

    private var rootView: View? = null

    /**
     * Read from the "needResult" extra, which only startWebViewForResult sets. It decides whether
     * finish sets a result.
     */
    private var needResult = false

    /**
     * Holds the raw extra first, then the same URL with the common parameters added, which is what
     * gets loaded and reported on errors.
     */
    private var url: String = ""

    /**
     * Neither starter in the companion puts "rechargeTarget" or "rechargeExtParam", so activities
     * they launch keep -1 and an empty string. finish sends back whatever was read.
     */
    private var rechargeTarget: Int = -1

    private var rechargeExtParam: String = ""

    companion object {
        fun startWebView(context: Context?, url: String?) {
            // A null context or an empty URL makes this a silent no-op, so no activity starts.
            if (context == null || url.isNullOrEmpty()) {
                return
            }
            val intent = Intent(context, CDWebViewActivity::class.java)
            intent.putExtra("url", url)
            context.startActivity(intent)
        }

        fun startWebViewForResult(activity: Activity?, url: String?, requestCode: Int) {
            // Same guard as startWebView. No activity starts, so the caller's onActivityResult is
            // never called for requestCode.
            if (activity == null || url.isNullOrEmpty()) {
                return
            }
            val intent = Intent(activity, CDWebViewActivity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("needResult", true)
            activity.startActivityForResult(intent, requestCode)
        }

        /** The URL with the app's common parameters (CDWebView.parseHtmlUrl). */
        fun appendCommonParams(url: String): String {
            // Any exception while building the map or merging it falls through to returning the
            // URL unchanged, so the page still loads without the parameters.
            try {
                // 补充公参
                val customParams = mapOf(
                    "mt" to "4",
                    "x" to CDConfigs.shortId.toString(),
                    "chl" to CDConfigs.clientTag,
                    "ver" to CDConfigs.versionCode.toString(),
                    "corever" to "2",
                    "UniqueAppId" to CDConfigs.appId,
                    "xguid" to "",
                    "LangId" to CDLanguageBizManager.langId.toString(),
                    "AndroidIdForDeviceGUID" to AppGlobal.cdComponent.androidId,
                    "UniqueCdReaderId" to AppGlobal.cdComponent.androidId,
                    "configVer" to CDConfigs.configVer.toString(),
                    "userid" to AppGlobal.cdComponent.userId,
                    "uid" to AppGlobal.cdComponent.userId,
                    "nickname" to CDAccountManager.userInfo.nickname,
                    "idfa" to AppGlobal.cdComponent.googleAdId,
                    "UtcOffset" to DateTimeUtil.getTimeZoneOffsetSeconds().toString(),
                    "appver" to AppUtil.getVersionName(CDApplication.appContext),
                    "sysreleasever" to Build.VERSION.RELEASE,
                    "notchscreen" to DisplayUtil.hasDisplayCutout(CDApplication.appContext)
                        .toString(),
                    "naviBarHeight" to DisplayUtil.navigationBarHeight(CDApplication.appContext)
                        .toString(),
                    "sw" to DisplayUtil.screenWidth(CDApplication.appContext).toString(),
                    "sh" to DisplayUtil.screenHeight(CDApplication.appContext).toString(),
                    "device" to Build.MODEL,
                    "syslanguage" to AppUtil.getSystemLocale().toString()
                )
                return CDWebView.parseHtmlUrl(url, customParams)
            } catch (_: Exception) {
            }
            return url
        }

        private fun onRechargeSuccess(
            activity: CDWebViewActivity,
            result: LocalRechargeResult
        ) {
            // Success passes 1 to the page's rechargeCallback. Failure and cancel both pass 0, so
            // the page cannot tell those two apart.
            activity.webView?.runJavaScript("rechargeCallback", 1)
        }

        private fun onRechargeFailed(
            activity: CDWebViewActivity,
            result: LocalRechargeResult
        ) {
            activity.webView?.runJavaScript("rechargeCallback", 0)
        }

        private fun onRechargeCancel(
            activity: CDWebViewActivity,
            result: LocalRechargeResult
        ) {
            activity.webView?.runJavaScript("rechargeCallback", 0)
        }

        /**
         * The anonymous clients and the bridge listener below reach the activity's private state
         * through these companion helpers, each of which only forwards to the matching member.
         */
        @JvmStatic
        private fun applyWindowInsets(
            activity: CDWebViewActivity,
            compat: WindowInsetsCompat,
            initialPadding: InitialPadding,
            initialMargins: InitialMargin
        ) {
            // 底部适配
            activity.rootView?.let { rootView ->
                rootView.setPadding(
                    rootView.paddingLeft,
                    rootView.paddingTop,
                    rootView.paddingRight,
                    compat.getBottomSafeInsets().bottom
                )
            }
            // 顶部适配
            activity.toolbarRootView?.let { toolbarView ->
                toolbarView.setPadding(
                    toolbarView.paddingLeft,
                    compat.getTopSafeInsets().top,
                    toolbarView.paddingRight,
                    toolbarView.paddingBottom
                )
            }
        }

        @JvmStatic
        private fun enterImmersiveModeOf(activity: CDWebViewActivity) {
            activity.enterImmersiveMode()
        }

        @JvmStatic
        private fun exitImmersiveModeOf(activity: CDWebViewActivity) {
            activity.exitImmersiveMode()
        }

        @JvmStatic
        private fun refreshErrorView(activity: CDWebViewActivity) {
            activity.updateErrorView()
        }

        @JvmStatic
        private fun getToolbarRootView(activity: CDWebViewActivity): View? {
            return activity.toolbarRootView
        }

        @JvmStatic
        private fun getTitleView(activity: CDWebViewActivity): TextView? {
            return activity.titleView
        }

        @JvmStatic
        private fun isResumed(activity: CDWebViewActivity): Boolean {
            return activity.resumed
        }

        @JvmStatic
        private fun getWebView(activity: CDWebViewActivity): CDWebView? {
            return activity.webView
        }

        @JvmStatic
        private fun getUrl(activity: CDWebViewActivity): String {
            return activity.url
        }

        @JvmStatic
        private fun setUploadCallback(
            activity: CDWebViewActivity,
            callback: ValueCallback<Array<Uri>>?
        ) {
            activity.uploadCallback = callback
        }

        @JvmStatic
        private fun setLoadError(activity: CDWebViewActivity, value: Boolean) {
            activity.loadError = value
        }

        @JvmStatic
        private fun openFileChooserOf(activity: CDWebViewActivity) {
            activity.openFileChooser()
        }
    }

    private val chromeClient: WebChromeClient = object : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
        }

        // A null title clears the toolbar text instead of leaving the previous page's title.
        override fun onReceivedTitle(view: WebView?, title: String?) {
            getTitleView(this@CDWebViewActivity)?.text = title ?: ""
        }

        // fileChooserParams is ignored: every request opens the image picker. Returning true tells
        // WebView that the stored callback will be answered later, in onActivityResult.
        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            setUploadCallback(this@CDWebViewActivity, filePathCallback)
            openFileChooserOf(this@CDWebViewActivity)
            return true
        }
    }

    private val webViewClient: WebViewClient = object : WebViewClient() {
        // The web view starts invisible in onCreate, so this is where it first appears, or where
        // the error icon replaces the spinner.
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            refreshErrorView(this@CDWebViewActivity)
            if (isResumed(this@CDWebViewActivity)) {
                // Checked here as well as in onResume, because the page can finish loading while
                // the activity is paused.
                getWebView(this@CDWebViewActivity)?.notifyVisible(true)
            }
        }

        @Deprecated("Deprecated in Java")
        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            setLoadError(this@CDWebViewActivity, true)
            val params = HashMap<String, Any>()
            params["bizUrl"] = getUrl(this@CDWebViewActivity)
            SensorsDataHelper.reportAppClientBiz(
                "WebViewError",
                "errorCode: $errorCode\ndescription: $description\nfailingUrl: $failingUrl\nmUrl: ${getUrl(this@CDWebViewActivity)}",
                "",
                "",
                "",
                params
            )
        }

        override fun onReceivedSslError(
            view: WebView?,
            handler: SslErrorHandler?,
            error: SslError?
        ) {
            // A dialog cannot be shown on an activity that is finishing or destroyed, so the
            // handler is left unanswered in that case.
            if (isFinishing || isDestroyed) {
                return
            }
            // Each certificate error asks the user; an agreement covers only that error.
            val builder: AlertDialog.Builder = AlertDialog.Builder(this@CDWebViewActivity, R.style.AlertDialogTheme)
            builder.setMessage(R.string.web_view_ssl_error)
            builder.setPositiveButton(R.string.continue_text) { dialog, which ->
                handler?.proceed()
                SensorsDataAutoTrackHelper.trackDialog(dialog, which)
            }
            builder.setNegativeButton(R.string.cancel) { dialog, which ->
                handler?.cancel()
                SensorsDataAutoTrackHelper.trackDialog(dialog, which)
            }
            // Dismissing the dialog with back or an outside tap cancels the load, the same as the
            // negative button, so the handler always gets an answer once the dialog is shown.
            builder.setOnCancelListener {
                handler?.cancel()
            }
            builder.create().show()
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // Leaves the request-based overload to the framework default.
            return super.shouldOverrideUrlLoading(view, request)
        }

        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            JSHookAop.loadUrl(view, url)
            view.loadUrl(url)
            return true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cd_webview)

        rootView = findViewById(R.id.rootView)
        toolbarRootView = findViewById(R.id.toolbarRootView)
        backButton = findViewById(R.id.backBtn)
        titleView = findViewById(R.id.titleView)
        closeButton = findViewById(R.id.closeBtn)
        loadingContainer = findViewById(R.id.loadingContainer)
        loadingProgressBar = findViewById(R.id.loadingProgressBar)
        loadingErrorView = findViewById(R.id.loadingErrorView)
        loadingStatusTextView = findViewById(R.id.loadingStatusTextView)
        webView = findViewById(R.id.cdWebView)

        rootView?.doOnApplyWindowInsets { compat, initialPadding, initialMargins ->
            applyWindowInsets(this, compat, initialPadding, initialMargins)
        }
        // The toolbar draws under the status bar, and applyWindowInsets pads it by the top inset,
        // so light system bars keep the icons readable on the page's background.
        systemBar.setLightSystemBar()
        backButton?.setOnClickListener(this)
        closeButton?.setOnClickListener(this)

        window.setFormat(PixelFormat.TRANSLUCENT)

        url = intent?.getStringExtra("url") ?: ""
        needResult = intent?.getBooleanExtra("needResult", false) ?: false
        rechargeTarget = intent?.getIntExtra("rechargeTarget", -1) ?: -1
        rechargeExtParam = intent?.getStringExtra("rechargeExtParam") ?: ""

        // Cache size in bytes: 100 * 1024 * 1024 = 104,857,600.
        webView?.setEnableCustomCache(true)
        // 设置缓存100M
        webView?.setCacheSize(100 * 1024 * 1024L)

        url = appendCommonParams(url)

        // The bridge lets the page close the activity, which goes through finish so a caller
        // waiting for a result still gets one, and lets it hide or show the native toolbar. Hiding
        // it also enters immersive mode, and showing it leaves that mode.
        jsBridgeHandler = CDBizJsBridgeHandler(this, webView, object : CDBizJsBridgeHandler.OnBizListener {
            override fun onClosePage() {
                finish()
            }

            override fun onNativeTitleBarVisible(visible: Boolean): Boolean {
                if (visible) {
                    exitImmersiveModeOf(this@CDWebViewActivity)
                    getToolbarRootView(this@CDWebViewActivity)?.let { view ->
                        view.makeVisible()
                    }
                } else {
                    enterImmersiveModeOf(this@CDWebViewActivity)
                    getToolbarRootView(this@CDWebViewActivity)?.let { view ->
                        view.setGone()
                    }
                }
                // Returning true tells the bridge handler that the toolbar request was handled.
                return true
            }

            override fun setNativePullToRefreshEnabled(enable: Boolean) {
            }
        })
        // The clients, the bridge listener and the event observers are all attached before
        // loadUrl, so the first page's title, errors and bridge calls are caught.
        webView?.let { webView ->
            webView.setInvisible()
            webView.setCdJsBridgeListener(jsBridgeHandler)
            webView.webViewClient = webViewClient
            webView.webChromeClient = chromeClient
            observeRechargeEvents()
            JSHookAop.loadUrl(webView, url)
            webView.loadUrl(url)
        }
    }

    private fun observeRechargeEvents() {
        // Observers are bound to this activity's lifecycle, so recharge results stop reaching the
        // page once it is destroyed.
        LiveEventBus.get<LocalRechargeResult>("rechargeSuccess").observe(this) { res ->
            onRechargeSuccess(this, res)
        }
        LiveEventBus.get<LocalRechargeResult>("rechargeFailed").observe(this) { res ->
            onRechargeFailed(this, res)
        }
        LiveEventBus.get<LocalRechargeResult>("rechargeCancel").observe(this) { res ->
            onRechargeCancel(this, res)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the inset listener and destroys the bridge before the web view, so neither
        // refers to a destroyed view.
        rootView?.removeOnApplyWindowInsetsListener()
        jsBridgeHandler?.destroy()
        webView?.destroy()
        AppBizDataManager.clearFirstOpenAppInfo()
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        webView?.notifyVisible(true)
    }

    override fun onPause() {
        super.onPause()
        resumed = false
        webView?.notifyVisible(false)
    }

    override fun onHandleBackPressed(): Boolean {
        // Walks back through the page history first. false leaves the back press to the caller
        // when there is no history left.
        if (webView?.canGoBack() == true) {
            webView?.goBack()
            return true
        }
        return false
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // 屏蔽菜单键
        if (event.keyCode == KeyEvent.KEYCODE_MENU) {
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    @SensorsDataInstrumented
    override fun onClick(v: View) {
        when (v.id) {
            // The toolbar back button goes through the back dispatcher like the system back key.
            // Close finishes at once and skips the page history.
            R.id.backBtn -> onBackPressedDispatcher.onBackPressed()
            R.id.closeBtn -> finish()
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // requestCode 12 is the image picker started by launchImagePicker.
        if (resultCode == RESULT_OK) {
            if (requestCode == 12 && data?.data != null) {
                try {
                    val uri: Uri
                    // On Q and later, the picker's content URI is passed to the page as it is.
                    // Older versions resolve a file path first and build a file URI below N, or a
                    // FileProvider URI under "<package>.fileProvider" from N on.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // 上传图片逻辑
                        data.data?.let { uploadCallback?.onReceiveValue(arrayOf(it)) }
                        uploadCallback = null
                    } else {
                        val path: String? = PhotoUriUtil.getRealPathFromUri(this, data.data)
                        if (path != null) {
                            uri = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                Uri.fromFile(File(path))
                            } else {
                                FileProvider.getUriForFile(this, "${packageName}.fileProvider", File(path))
                            }
                            // 上传图片逻辑
                            uploadCallback?.onReceiveValue(arrayOf(uri))
                            uploadCallback = null
                        }
                    }
                } catch (e: Throwable) {
                    // After an exception the callback is still set, so the block below answers it
                    // with null.
                    e.printStackTrace()
                }
            }
        }
        // Cancelling, an empty result, an unresolved path or an exception all reach here with the
        // callback still set. Answering null ends the page's pending request. After a successful
        // upload the callback is already null and this does nothing.
        if (requestCode == 12) {
            uploadCallback?.onReceiveValue(null)
            uploadCallback = null
        }
    }

    private fun openFileChooser() {
        // Every upload request opens the image picker. No other file types are offered.
        launchImagePicker()
    }

    private fun launchImagePicker() {
        try {
            val intent = Intent("android.intent.action.PICK")
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
            // The result arrives in onActivityResult with requestCode 12. If no activity can
            // handle the PICK intent, the exception is only printed.
            startActivityForResult(intent, 12)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun finish() {
        // The result is always RESULT_OK with the recharge extras, whether the back button, the
        // close button or the page's close request ended the activity. It is set before
        // super.finish so the caller receives it.
        if (needResult) {
            val data = Intent()
            data.putExtra("rechargeTarget", rechargeTarget)
            data.putExtra("rechargeExtParam", rechargeExtParam)
            setResult(RESULT_OK, data)
        }
        super.finish()
    }

    private fun enterImmersiveMode() {
        systemBar.startImmersiveMode()
        // Both modes ask for dark status-bar text, so only startImmersiveMode and
        // stopImmersiveMode differ between them.
        systemBar.setStatusBarTextColorDark(true)
    }

    private fun exitImmersiveMode() {
        systemBar.stopImmersiveMode()
        systemBar.setStatusBarTextColorDark(true)
    }

    private fun updateErrorView() {
        try {
            // On error the loading container stays up with the spinner swapped for the error icon
            // and text, and the web view stays invisible. Otherwise the page is shown and the
            // whole overlay is removed.
            if (loadError) {
                loadingProgressBar?.setGone()
                loadingErrorView?.makeVisible()
                loadingStatusTextView?.setText(R.string.web_view_error_text)
            } else {
                webView?.makeVisible()
                loadingContainer?.setGone()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
