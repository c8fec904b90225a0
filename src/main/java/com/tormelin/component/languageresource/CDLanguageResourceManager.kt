/*
 * Switches app text and images at runtime. init copies the supported locales, builds a string
 * repository, registers it with Restring and installs the Reword interceptor through ViewPump, and
 * it turns the dynamic flag on only if all of that succeeds. Most setters and wrappers return
 * early, or return their input unchanged, while that flag is off. Drawable resources registered by
 * file path are layered over Restring's context and resources in list order.
 */
package com.tormelin.component.languageresource

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.app.ViewPumpAppCompatDelegate
import com.tormelin.component.languageresource.drawable.CDDrawableResource
import com.tormelin.component.languageresource.drawable.CDResource
import com.tormelin.component.languageresource.drawable.ImageViewDrawableTransformer
import com.tormelin.component.languageresource.str.CDStringRepository
import dev.b3nedikt.restring.PluralKeyword
import dev.b3nedikt.restring.Restring
import dev.b3nedikt.reword.Reword
import dev.b3nedikt.reword.RewordInterceptor
import dev.b3nedikt.viewpump.ViewPump
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 *
 * CDLanguageResourceManager
 */
object CDLanguageResourceManager {

    /**
     * init refills this list from the caller's list element by element, so later changes to the
     * caller's list are not seen here.
     */
    internal var supportedLocales = ArrayList<Locale>()
    
    /**
     * This flag gates most public methods below.
     */
    private var mUseDynamicLangResource: Boolean = false

    // 字符串资源仓库
    private var mCDStringRepository: CDStringRepository? = null

    // 图片资源仓库
    private val cdResourceList = CopyOnWriteArrayList<CDResource>()

    /**
     * Synchronized, so two concurrent init calls cannot interleave the clear and addAll on
     * supportedLocales.
     */
    @Synchronized
    fun init(appContext: Context, supportedLocales: ArrayList<Locale>, targetLocale: Locale) {
        try {
            this.supportedLocales.clear()
            this.supportedLocales.addAll(supportedLocales)

            //======================== 1.初始化字符串语言资源 ========================
            mCDStringRepository = CDStringRepository(appContext)
            Reword.addViewTransformer(ImageViewDrawableTransformer)

            Restring.init(appContext)
            Restring.setLocale(targetLocale)
            // The setters below write into this same repository instance through
            // mCDStringRepository.
            Restring.setStringRepository(mCDStringRepository)

            ViewPump.init(RewordInterceptor)

            // Reached only if every call above returned without throwing.
            mUseDynamicLangResource = true

        } catch (ex: Exception) {
            ex.printStackTrace()
            // A failure leaves the flag false, so setters and wrappers act as no-ops even if some
            // of the steps above already took effect.
            mUseDynamicLangResource = false
        }
    }

    /**
     * 是否使用动态加载的语言资源
     */
    fun isUseDynamicLangResource(): Boolean = mUseDynamicLangResource

    /**
     * 设置默认语种语言
     *
     * @param locale 语种
     */
    fun setDefaultLocale(locale: Locale) {
        if (!mUseDynamicLangResource) {
            return
        }
        Restring.setLocale(locale)
    }

    /**
     * 设置某个语种的字符串资源集
     *
     * @param locale        语种
     * @param newStrings 字符串资源集
     */
    fun setLocaleStrings(locale: Locale, newStrings: Map<String, String>) {
        if (!mUseDynamicLangResource) {
            return
        }
        mCDStringRepository?.putStrings(locale, newStrings)
    }

    /**
     * 设置某个语种的数字化字符串资源集
     *
     * @param locale        语种
     * @param quantityStrings 字符串资源集
     */
    fun setLocaleQuantityStrings(
        locale: Locale,
        quantityStrings: Map<String, Map<PluralKeyword, CharSequence>>
    ) {
        if (!mUseDynamicLangResource) {
            return
        }
        mCDStringRepository?.setQuantityStrings(locale, quantityStrings)
    }

    /**
     * 设置某个语种的字符串数组资源集
     *
     * @param locale        语种
     * @param stringArrays 字符串资源集
     */
    fun setLocaleStringArrays(
        locale: Locale,
        stringArrays: Map<String, Array<CharSequence>>
    ) {
        if (!mUseDynamicLangResource) {
            return
        }
        mCDStringRepository?.setStringArrays(locale, stringArrays)
    }

    /**
     * 设置默认语种下的字符串资源文件集合
     *
     * @param locale        当前要执行切换的语种
     * @param newStrings    字符串资源集合
     */
    @Suppress("unused")
    fun setDefaultLocaleAndStrings(
        locale: Locale,
        newStrings: Map<String, String>
    ) {
        if (!mUseDynamicLangResource) {
            return
        }
        Restring.setLocale(locale)
        mCDStringRepository?.putStrings(locale, newStrings)
    }

    /**
     * 设置本地动态加载图片资源文件
     *
     * @param filePathList      包含drawable的路径名
     *
     */
    fun setLocaleDrawableFilePath(app: Application, vararg filePathList: String) {

        // Each call first clears the caches of all earlier resources and drops them, so a call
        // with no paths simply removes them all. Unlike the string setters, this method does not
        // check the dynamic flag.
        clearLocaleCDResource()

        if (filePathList.isEmpty()) {
            return
        }
        filePathList.forEach { path ->
            val cdDrawableResource = CDDrawableResource(app.resources, path)
            cdResourceList.add(cdDrawableResource)
        }
    }

    fun clearLocaleCDResource() {
        // The copy-on-write list lets this loop run while wrapContext or wrapResources iterate it
        // on another thread.
        cdResourceList.forEach {
            it.clearCache()
        }
        cdResourceList.clear()
    }

    /**
     * 清理某个语种的所有自定义字符串
     *
     * @param locale    语言信息
     */
    fun clearLocaleStrings(locale: Locale) {
        // There is no dynamic-flag check here; the safe call makes this a no-op when init never
        // built the repository.
        mCDStringRepository?.clear(locale)
    }

    fun wrapContext(context: Context): Context {
        if (!mUseDynamicLangResource) {
            return context
        }
        return try {
            // Restring's wrapper is the innermost layer, and each drawable resource wraps the
            // result of the one before it. With paths [a, b], the result is b wrapping a wrapping
            // Restring's context.
            var wrappedContext = Restring.wrapContext(context)

            val resourceCount = cdResourceList.size
            if (resourceCount > 0) {
                cdResourceList.forEach {
                    wrappedContext = it.wrapBaseContext(wrappedContext)
                }
            }
            wrappedContext
        } catch (e: Exception) {
            // Any failure falls back to the unwrapped context, which drops the Restring layer as
            // well.
            context
        }
    }

    @JvmOverloads
    fun wrapResources(context: Context, baseResources: Resources? = null): Resources? {
        if (!mUseDynamicLangResource) {
            // Returns null, not the input, when disabled or on failure, so callers need their own
            // fallback.
            return null
        }
        return try {
            // Uses the context's own resources when none are passed; the layering order is the
            // same as in wrapContext.
            var wrappedResources = Restring.wrapResources(context, baseResources ?: context.resources)

            val resourceCount = cdResourceList.size
            if (resourceCount > 0) {
                cdResourceList.forEach {
                    wrappedResources = it.wrapResource(wrappedResources)
                }
            }
            wrappedResources
        } catch (e: Exception) {
            null
        }
    }

    fun wrapAppCompatDelegate(baseDelegate: AppCompatDelegate, baseContext: Context): AppCompatDelegate {
        if (!mUseDynamicLangResource) {
            return baseDelegate
        }
        // Only Restring's wrapContext is given here, so the drawable resources are not applied
        // through this delegate.
        return ViewPumpAppCompatDelegate(
            baseDelegate = baseDelegate,
            baseContext = baseContext,
            wrapContext = Restring::wrapContext
        )
    }

    /**
     * 更新View下面文字资源
     */
    fun updateViewStrings(view: View) {
        // Runs whether or not the dynamic flag is set.
        Reword.reword(view)
    }

    fun setContextLocale(context: Context, locale: Locale): Context {
        return try {
            // Changes the JVM-wide default locale, not only this context's locale.
            Locale.setDefault(locale)
            val resources = context.resources
            val configuration = resources.configuration
            val newConfiguration = Configuration(configuration)
            newConfiguration.setLocale(locale)
            newConfiguration.setLayoutDirection(locale)
            // Updates the existing Resources in place, so the passed context sees the new locale
            // on every API level.
            resources.updateConfiguration(newConfiguration, resources.displayMetrics)
            // From API 24 a new configuration context is returned; below that, the original
            // context is returned after being updated in place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                context.createConfigurationContext(newConfiguration)
            } else {
                context
            }
        } catch (e: Exception) {
            e.printStackTrace()
            context
        }
    }
}
