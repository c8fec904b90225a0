package com.tormelin.moboshort

import com.tormelin.component.architecture.KtCoroutineUtil
import com.tormelin.component.context.CDContext
import com.tormelin.component.core.CDComponent
import com.tormelin.component.languageresource.CDLanguageResourceManager
import com.tormelin.moboshort.core.CDApplication
import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.core.biz.CDConfigs
import com.tormelin.moboshort.core.biz.SensorsDataHelper
import com.tormelin.moboshort.core.http.VideoHttpRequest
import com.tormelin.moboshort.core.imageloader.CDImageLoader
import com.tormelin.moboshort.core.langresource.CDLanguageBizManager
import com.tormelin.moboshort.core.serverconfig.ServerConfigManager
import com.tormelin.moboshort.report.base.ReportManager
import com.tormelin.moboshort.util.FirebaseUtil
import kotlinx.coroutines.launch

/**
 * The app's Application: after CDApplication has set the contexts it runs the process start-up
 * that the screens rely on. Network work starts in the background; the splash screen then does
 * the device login, the language pack and the config fetch.
 */
open class VideoApp : CDApplication() {

    override fun onCreate() {
        super.onCreate()
        // The device and app identity that every request header carries
        CDComponent.getInstance().init(
            this,
            CDConfigs.appId,
            CDConfigs.clientTag,
            CDConfigs.shortId.toString(),
            CDConfigs.shortId.toString(),
            CDConfigs.accessKey,
            CDConfigs.versionCode,
        )
        CDContext.init(this)
        CDContext.addActivityLifecycleListener(AppActivityLifecycleListener())
        CDContext.addAppProcessVisibleListener(AppProcessVisibleListener())

        SensorsDataHelper.initialize(this, CDConfigs.debugMode)
        // The attribution and analytics services (Facebook, Firebase, AppsFlyer) that reports fan out to
        ReportManager.init()

        // initDefaultLanguage must run before loadSavedLangId (see its comment); the string
        // packs then start in the chosen language.
        CDLanguageBizManager.initDefaultLanguage(this)
        CDLanguageBizManager.loadSavedLangId()
        CDLanguageResourceManager.init(
            this,
            CDLanguageBizManager.getDefaultSupportedLocales(),
            CDLanguageBizManager.currentLocale,
        )

        // The stored user, so the first requests already carry its token
        CDAccountManager.loadUserInfo()
        CDAccountManager.syncUserToComponent()

        VideoHttpRequest.init(CDConfigs.debugMode)
        // The retry hosts: cached or built in, then Remote Config's
        FirebaseUtil.initRemoteConfig()
        ServerConfigManager.loadConfig()
        CDImageLoader.init(this, CDConfigs.debugMode)

        // The splash screen waits a little for the advertising id on a first launch
        KtCoroutineUtil.globalIOCoroutineScope.launch {
            CDComponent.getInstance().requestGoogleAdId()
        }
    }
}
