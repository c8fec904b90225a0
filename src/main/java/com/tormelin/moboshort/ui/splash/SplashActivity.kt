/*
 * Shows the launch screen, runs startup initialization, and can show a local splash ad with a skip
 * countdown before opening MainActivity. Two flags gate progress: adLoaded is set when the view
 * model's splashAdData emits, and initDone is set when startInitTasks finishes. startCountDown
 * proceeds only once both are true, so either one may finish first. From there, a missing ad or a
 * non-positive countdown jumps straight to MainActivity. Otherwise a timer runs, and its finish, a
 * tap on the skip label or a tap on an ad with an action all go through navigateToMain, whose
 * navigatedToMain guard launches MainActivity at most once.
 */
package com.tormelin.moboshort.ui.splash

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.tormelin.component.architecture.KtCoroutineUtil
import com.tormelin.component.systembar.InitialMargin
import com.tormelin.component.systembar.InitialPadding
import com.tormelin.component.systembar.doOnApplyWindowInsets
import com.tormelin.component.systembar.getTopSafeInsets
import com.tormelin.component.systembar.removeOnApplyWindowInsetsListener
import com.tormelin.moboshort.R
import com.tormelin.moboshort.SAEvent
import com.tormelin.moboshort.core.AppGlobal
import com.tormelin.moboshort.core.CDApplication
import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.core.base.BaseBizActivity
import com.tormelin.moboshort.core.biz.AppPrefs
import com.tormelin.moboshort.core.biz.CDConfigs
import com.tormelin.moboshort.core.biz.SensorsDataHelper
import com.tormelin.moboshort.core.imageloader.loadImage
import com.tormelin.moboshort.core.langresource.CDLanguageBizManager
import com.tormelin.moboshort.core.serverconfig.ServerConfigManager
import com.tormelin.moboshort.core.util.AppUtil
import com.tormelin.moboshort.core.util.dpToPxInt
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.setGone
import com.tormelin.moboshort.model.LocalSplashAD
import com.tormelin.moboshort.model.SeriesEntity
import com.tormelin.moboshort.push.PushManager
import com.tormelin.moboshort.repository.AppBizDataManager
import com.tormelin.moboshort.report.base.ReportManager
import com.tormelin.moboshort.trackItemClick
import com.tormelin.moboshort.trackItemExposure
import com.tormelin.moboshort.ui.main.MainActivity
import com.tormelin.moboshort.util.CountDownTimerGTX
import com.tormelin.moboshort.util.FirebaseUtil
import com.tormelin.moboshort.player.PlayManager
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import java.io.File
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SplashActivity : BaseBizActivity(), View.OnClickListener {

    /**
     * The view model is created on the first access of splashViewModel, through this lazy
     * delegate.
     */
    private val viewModelLazy = lazy { getViewModel(SplashViewModel::class.java) }
    private val splashViewModel: SplashViewModel by viewModelLazy

    private var countDownTimer: CountDownTimerGTX<TextView>? = null
    private var splashAd: LocalSplashAD? = null
    /**
     * adLoaded and initDone are the two gates that startCountDown checks; the code only ever sets
     * them to true.
     */
    private var adLoaded = false
    private var initDone = false
    /**
     * The intent is saved here because navigateToMain clears the activity's intent before
     * finishing, while this copy is still handed to MainActivity.
     */
    private var launchIntent: Intent? = null
    private lateinit var countDownView: TextView
    private lateinit var logoView: ImageView
    private lateinit var imgView: ImageView
    // 防重复跳转
    private var navigatedToMain = false

    override fun onHandleBackPressed(): Boolean {
        return true
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        systemBar.isFullscreenMode = true

        super.onCreate(savedInstanceState)

        val extras = intent?.extras
        // When opened from a push while this activity is not the root of its task, the push goes
        // to PushManager at once and the splash finishes before any view is bound. As task root,
        // the bundle is only flagged and the normal splash flow continues.
        if (extras != null && PushManager.isPushBundle(extras)) {
            if (!isTaskRoot) {
                PushManager.handlePushBundle(this, extras)
                finish()
                return
            }
            PushManager.flagDelayExecutePushMessage(extras)
        }
        setContentView(R.layout.activity_splash)
        launchIntent = intent

        window.setBackgroundDrawable(ColorDrawable(resources.getColor(R.color.white)))

        // 绑定所有 View
        imgView = findViewById(R.id.imgView)
        // The image stays disabled until startCountDown runs with an ad, so taps on the default
        // image do nothing.
        imgView.isEnabled = false
        imgView.setOnClickListener(this)

        logoView = findViewById(R.id.logoView)
        countDownView = findViewById(R.id.countDownTextView)
        countDownView.doOnApplyWindowInsets { insets, padding, margin ->
            adjustTopMargin(insets, padding, margin)
        }
        countDownView.setOnClickListener(this)

        // 默认图兜底
        imgView.setImageResource(R.drawable.splash_img)
        logoView.setImageResource(R.drawable.ic_splash_logo)

        // 注册广告数据监听
        observeSplashAd()

        // 启动初始化流程（包括广告拉取）
        startInitTasks()
    }

    private fun observeSplashAd() {
        splashViewModel.splashAdData.observe(this) { ad ->
            onAdLoaded(ad)
        }
    }

    private fun onAdLoaded(ad: LocalSplashAD?) {
        // startCountDown runs before the navigatedToMain check. With init done and no usable ad,
        // it navigates away at once, and the check below then skips loading the ad image.
        adLoaded = true
        splashAd = ad

        startCountDown()

        // 用户已跳转，不再显示广告资源
        if (navigatedToMain) return

        val currentAd = splashAd ?: return
        val imgPath = currentAd.filePath
        // Only an ad with a non-blank local file path replaces the default image and hides the
        // logo. The image is read from disk and kept out of the memory cache, and exposure is
        // reported only in this case.
        if (!imgPath.isNullOrBlank()) {
            imgView.scaleType = ImageView.ScaleType.CENTER_CROP
            imgView.loadImage(
                data = File(imgPath),
                skipMemoryCache = true
            )
            logoView.setGone()

            // 上报广告曝光事件（埋点 + 广告统计）
            reportAdExposure(currentAd)
            currentAd.seriesId?.let { seriesId ->
                if (seriesId == 0L) return@let
                SensorsDataHelper.trackItemExposure(
                    SeriesEntity(seriesId = seriesId),
                    SAEvent.pageEvent,
                    SAEvent.moduleEvent
                )
            }
        }
    }

    private fun startInitTasks(): Job {
        // The block runs on the main thread inside lifecycleScope, so it stops if the activity is
        // destroyed. Work launched in globalIOCoroutineScope is not tied to this activity.
        return lifecycleScope.launch(Dispatchers.Main) {
            // 准备广告
            splashViewModel.prepare()

            // 处理首次启动逻辑
            CDConfigs.handleFirstLaunch(AppPrefs.isFirstLaunch)
            if (CDConfigs.isNewInstall()) AppPrefs.isFirstLaunch = false

            // 版本比对
            val curVersionName = AppUtil.getVersionName(this@SplashActivity)
            val curVersionCode = AppUtil.getVersionCode(this@SplashActivity).toString()
            val preVersionName = AppPrefs.appVersionName
            val preVersionCode = AppPrefs.appVersionCode

            // An upgrade is reported only when a previous version was stored, so a first run just
            // records the current values. For example, stored "1.2"/"12" while running "1.3"/"13"
            // reports the upgrade and then saves "1.3"/"13".
            if (curVersionName != preVersionName || curVersionCode != preVersionCode) {
                if (!preVersionName.isNullOrBlank() || !preVersionCode.isNullOrBlank()) {
                    SensorsDataHelper.reportUpgrade(
                        preVersionName,
                        preVersionCode,
                        curVersionName,
                        curVersionCode
                    )
                }
                AppPrefs.appVersionName = curVersionName
                AppPrefs.appVersionCode = curVersionCode
            }

            // -1 means the install time is not yet recorded, so the first run stores the current
            // time and later runs keep it.
            if (AppPrefs.installTime == -1L) {
                AppPrefs.installTime = System.currentTimeMillis()
            }

            // Started without waiting; nothing below depends on its completion.
            KtCoroutineUtil.globalIOCoroutineScope.launch {
                PlayManager.init(CDApplication.appContext)
            }

            // Both deferreds are lazy, so the branch below decides when each one starts and
            // whether it is awaited.
            val loginDeferred = KtCoroutineUtil.globalIOCoroutineScope.async(
                start = CoroutineStart.LAZY
            ) {
                CDAccountManager.refreshOrLogin()
            }
            // 拉取语言包
            val languageDeferred = KtCoroutineUtil.globalIOCoroutineScope.async(
                start = CoroutineStart.LAZY
            ) {
                CDLanguageBizManager.initRemoteResourceFile()
            }

            // 老用户跳过Google AD ID
            if (!CDConfigs.isNewInstall()) {
                loginDeferred.start()

                val currentTimeSec = System.currentTimeMillis() / 1000
                val userInfo = CDAccountManager.userInfo
                if (userInfo.tokenExpireTs == 0L || currentTimeSec >= userInfo.tokenExpireTs) {
                    loginDeferred.await()
                } else {
                    delay(500)
                }

                // 拉取语言包（不阻塞）
                languageDeferred.start()
            } else {
                // 新用户等待 Google AD ID，最多轮询 30 次
                val googleAdIdDeferred =
                    KtCoroutineUtil.globalIOCoroutineScope.async {
                        for (i in 0 until 30) {
                            if (!AppGlobal.cdComponent.googleAdId.isNullOrBlank()) break
                            delay(100)
                        }
                    }
                loginDeferred.start()
                loginDeferred.await()

                // 拉取语言包并等待完成
                languageDeferred.start()
                languageDeferred.await()
                googleAdIdDeferred.await()
            }

            // initDone is set before loadSplashAd, so an ad emitted by that load can pass the
            // startCountDown gate.
            initDone = true
            splashViewModel.loadSplashAd()

            // 其他初始化
            PushManager.init()

            // 上报Firebase用户标识
            FirebaseUtil.reportFirebaseUser()

            ServerConfigManager.requestServerConfig()
            ReportManager.reportGoogleAdId()

            // This call covers the case where the ad arrived first; otherwise onAdLoaded calls
            // startCountDown later.
            startCountDown()
        }
    }

    private fun adjustTopMargin(insets: WindowInsetsCompat, padding: InitialPadding, margin: InitialMargin) {
        // The margin is adjusted only when the label sits in a FrameLayout. The top margin becomes
        // the top safe inset plus 13 dp, e.g. a 24 px inset at density 2 gives 24 + 26 = 50 px.
        val params = countDownView.layoutParams as? FrameLayout.LayoutParams ?: return
        params.topMargin = insets.getTopSafeInsets().top + 13.dpToPxInt()
        countDownView.layoutParams = params
    }

    private fun startCountDown() {
        if (!adLoaded || !initDone) return

        val ad = splashAd
        // countDown is in seconds. A missing ad, or a value of 0 or less, skips the countdown and
        // goes straight to MainActivity.
        if (ad == null || ad.countDown <= 0) {
            navigateToMain()
            return
        }

        // 显示倒计时
        countDownView.makeVisible()
        // Ad taps are accepted only from this point on.
        imgView.isEnabled = true

        // Cancelling any earlier timer keeps repeated calls from running two timers at once.
        countDownTimer?.cancel()
        val totalMs = ad.countDown * 1000L
        countDownTimer = object : CountDownTimerGTX<TextView>(countDownView, totalMs, 1000L) {
            override fun onTargetTick(view: TextView, millisUntilFinished: Long) {
                try {
                    // Seconds are truncated, so 4999 ms left shows the open_screen_skip text
                    // followed by 4. Under one second only the text is shown.
                    val seconds = (millisUntilFinished / 1000).toInt()
                    if (seconds > 0) {
                        view.text = "${getString(R.string.open_screen_skip)} $seconds"
                    } else {
                        view.text = "${getString(R.string.open_screen_skip)}"
                    }
                } catch (ignored: Exception) {
                }
            }

            override fun onTargetFinish(view: TextView) {
                navigateToMain()
            }
        }
        countDownTimer?.start()
    }

    /**
     * Every exit path ends here, and the flag turns later calls into no-ops. The timer is
     * cancelled so its finish callback cannot navigate again. ndActionStr is empty for plain
     * navigation and carries the ad's action on an ad click.
     */
    private fun navigateToMain(ndActionStr: String = "") {
        if (navigatedToMain) return
        navigatedToMain = true

        countDownTimer?.cancel()
        countDownTimer = null

        MainActivity.launch(this, ndActionStr, launchIntent)
        // The intent is cleared only after the saved launchIntent has been passed to MainActivity.
        intent = null
        finish()
    }

    @SensorsDataInstrumented
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.countDownTextView -> {
                navigateToMain()
            }

            R.id.imgView -> {
                // An ad without an action string still reports the click, but the splash and its
                // countdown keep running.
                splashAd?.let { ad ->
                    if (!ad.ndActionStr.isNullOrBlank()) {
                        navigateToMain(ad.ndActionStr!!)
                    }
                    reportAdClick(ad)
                    ad.seriesId?.let { seriesId ->
                        if (seriesId == 0L) return@let
                        SensorsDataHelper.trackItemClick(
                            SeriesEntity(seriesId = seriesId),
                            SAEvent.pageEvent,
                            SAEvent.moduleEvent
                        )
                    }
                }
            }
        }
        // 神策点击事件采集
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }

    override fun onDestroy() {
        super.onDestroy()
        countDownTimer?.cancel()
        // On the push path onCreate can finish before the views are bound. So the lateinit label
        // is checked, and the image clears are wrapped in runCatching, which absorbs the
        // uninitialized-property exception.
        if (::countDownView.isInitialized) {
            countDownView.removeOnApplyWindowInsetsListener()
        }

        runCatching {
            imgView.setImageDrawable(null)
        }
        runCatching {
            logoView.setImageDrawable(null)
        }
    }

    /**
     * 上报广告曝光事件
     */
    private fun reportAdExposure(ad: LocalSplashAD) {
        // The operation item is passed to SensorsDataHelper even when it is null, but it is
        // recorded in AppBizDataManager only when present.
        val pageName = SAEvent.currentPage.name
        // 启动页使用 OperationItem 上报
        SensorsDataHelper.reportOperationPositionExposure(
            SAEvent.currentPage.id,
            pageName,
            operationItem = ad.operationItem
        )
        ad.operationItem?.let {
            AppBizDataManager.recordOperationExposure(it)
        }
    }

    /**
     * 上报广告点击事件
     */
    private fun reportAdClick(ad: LocalSplashAD) {
        // Mirrors reportAdExposure: a null operation item is still sent to SensorsDataHelper but
        // skipped for AppBizDataManager.
        val pageName = SAEvent.currentPage.name
        // 启动页使用 OperationItem 上报
        SensorsDataHelper.reportOperationPositionClick(
            SAEvent.currentPage.id,
            pageName,
            operationItem = ad.operationItem
        )
        ad.operationItem?.let {
            AppBizDataManager.recordOperationClick(it)
        }
    }
}
