/*
 * Makes each activity built on it use the locale from CDLanguageBizManager and a font scale of
 * 1.0, both when the base context is attached and when an override configuration is applied. Its
 * resources and AppCompat delegate are routed through CDLanguageResourceManager. When dynamic
 * language resources are on, getResources returns a cached wrapped Resources, which is cleared on
 * configuration change and on destroy so that the next call rebuilds it. Back presses go first to
 * onHandleBackPressed, and if that returns false the default handling runs.
 */
package com.tormelin.moboshort.core.base

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatDelegate
import com.tormelin.component.architecture.BaseActivity
import com.tormelin.component.languageresource.CDLanguageResourceManager
import com.tormelin.moboshort.core.langresource.CDLanguageBizManager
import com.tormelin.moboshort.core.util.AppUtil

open class BaseLangActivity : BaseActivity() {
    private val mBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (onHandleBackPressed()) {
                return
            }

            // The callback disables itself before re-dispatching so the dispatcher skips it
            // instead of calling it again. The finally block re-enables it even if the default
            // handling throws.
            isEnabled = false
            try {
                onBackPressedDispatcher.onBackPressed()
            } finally {
                isEnabled = true
            }
        }
    }
    
    private var mWrapResources: Resources? = null

    open fun onHandleBackPressed(): Boolean = false

    override fun applyOverrideConfiguration(overrideConfiguration: Configuration?) {
        if (overrideConfiguration != null) {
            val currentLocale = CDLanguageBizManager.currentLocale
            overrideConfiguration.setLocale(currentLocale)
            overrideConfiguration.setLayoutDirection(currentLocale)
            overrideConfiguration.fontScale = 1.0f
        }
        super.applyOverrideConfiguration(overrideConfiguration)
    }

    override fun attachBaseContext(newBase: Context) {
        val currentLocale = CDLanguageBizManager.currentLocale
        val context = AppUtil.withNormalFontScale(AppUtil.wrapContextWithLocale(newBase, currentLocale))
        super.attachBaseContext(CDLanguageResourceManager.wrapContext(context))
    }

    override fun getResources(): Resources {
        if (!CDLanguageResourceManager.isUseDynamicLangResource()) return super.getResources()

        if (null == mWrapResources) {
            mWrapResources = CDLanguageResourceManager.wrapResources(baseContext)
        }
        // If wrapResources gave null, the normal resources are returned and the wrap is tried
        // again on the next call.
        return mWrapResources ?: super.getResources()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        mWrapResources = null
    }

    override fun onDestroy() {
        super.onDestroy()
        mWrapResources = null
    }

    private val mAppCompatDelegate: AppCompatDelegate by lazy {
        CDLanguageResourceManager.wrapAppCompatDelegate(super.getDelegate(), this@BaseLangActivity)
    }
    override fun getDelegate(): AppCompatDelegate {
        return mAppCompatDelegate
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onBackPressedDispatcher.addCallback(this, mBackPressedCallback)
    }
}
