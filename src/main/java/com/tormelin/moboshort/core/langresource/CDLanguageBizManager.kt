/*
 * Tracks the app's UI language as a numeric language id and turns that id into a Locale, a
 * string-file path or a server resource entry. The current id comes from the system locale
 * (initDefaultLanguage), from preferences (loadSavedLangId) or from a successful switch
 * (changeLangId). String maps are downloaded as JSON files under the lang_resource directory. They
 * are checked against the server's MD5, parsed with Gson and installed through
 * CDLanguageResourceManager, after which the application context is wrapped again. currentLangId
 * and the cached server list are shared by all of these methods, and loadSavedLangId stores
 * defaultLangId when nothing is saved, so its result depends on whether initDefaultLanguage ran
 * first.
 */
package com.tormelin.moboshort.core.langresource

import android.content.Context
import com.tormelin.component.architecture.KtCoroutineUtil
import com.tormelin.component.core.CDComponent
import com.tormelin.component.languageresource.CDLanguageResourceManager
import com.tormelin.moboshort.core.AppGlobal
import com.tormelin.moboshort.core.CDApplication
import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.core.account.CDAccountRepository
import com.tormelin.moboshort.core.account.LangResourceEntity
import com.tormelin.moboshort.core.account.LanguageApiEntity
import com.tormelin.moboshort.core.biz.AppPrefs
import com.tormelin.moboshort.core.biz.CDConfigs
import com.tormelin.moboshort.core.biz.SensorsDataHelper
import com.tormelin.moboshort.core.http.VideoHttpRequest
import com.tormelin.moboshort.core.http.VideoHttpResponse
import com.tormelin.moboshort.core.util.AppUtil
import com.tormelin.moboshort.core.util.CipherUtil
import com.tormelin.moboshort.core.util.renameFileInParent
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import dev.b3nedikt.restring.Restring
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object CDLanguageBizManager {
    /**
     * Server language list, set only by getServerLanguageList after a successful response with
     * data; tryChangeLanguageResourceWithLangId fetches only while this is null.
     */
    private var languageApiEntity: LanguageApiEntity? = null
    val simplifiedChineseLocale = Locale.SIMPLIFIED_CHINESE
    val traditionalChineseLocale = Locale.TRADITIONAL_CHINESE

    val englishLocale = Locale.ENGLISH
    val spanishLocale = Locale("es")
    val portugueseLocale = Locale("pt")
    val frenchLocale = Locale.FRENCH
    val russianLocale = Locale("ru")
    val japaneseLocale = Locale.JAPANESE
    /**
     * The legacy code "in" is used; initDefaultLanguage accepts both "id" and "in" from the system
     * locale and maps both to id 11.
     */
    val indonesianLocale = Locale("in")
    val thaiLocale = Locale("th")
    val vietnameseLocale = Locale("vi")
    val koreanLocale = Locale.KOREAN
    val filipinoLocale = Locale("fil")
    val germanLocale = Locale.GERMAN
    val italianLocale = Locale.ITALIAN
    val arabicLocale = Locale("ar")
    val hindiLocale = Locale("hi")
    val bengaliLocale = Locale("bn")
    val malayLocale = Locale("ms")
    val turkishLocale = Locale("tr")
    val polishLocale = Locale("pl")

    // 默认语言
    var defaultLocale: Locale = englishLocale
        /**
         * Only initDefaultLanguage replaces this, with the system locale; every Locale lookup by
         * id falls back to it.
         */
        private set

    // 默认语言id
    var defaultLangId: Int = 3
        /**
         * Stays 3 until initDefaultLanguage maps the system language; loadSavedLangId writes this
         * value to preferences when none is saved.
         */
        private set

    /**
     * Changed by loadSavedLangId, initDefaultLanguage and changeLangId; an id missing from
     * langLocales makes currentLocale return defaultLocale.
     */
    private var currentLangId: Int = 3

    // 语言id列表
    val langIds = arrayListOf<Int>(1, 2, 3, 4, 5, 6, 7, 9, 11, 12, 13, 14, 15, 16, 8, 10, 17, 18, 21, 22, 23)


    /**
     * 语言id->语言code的映射
     */
    val langCodes = hashMapOf<Int, String>(
        1 to "zh-rCN",
        2 to "zh-rTW",
        3 to "en",
        4 to "es",
        5 to "pt",
        6 to "fr",
        7 to "ru",
        9 to "ja",
        11 to "in",
        12 to "th",
        13 to "vi",
        14 to "ko",
        15 to "fil",
        16 to "de",
        8 to "it",
        10 to "ar",
        17 to "hi",
        18 to "bn",
        21 to "my",
        22 to "tr",
        23 to "pl",
    )

    /**
     * Holds the same 21 ids as langCodes, each paired with one of the locales above.
     */
    val langLocales = hashMapOf<Int, Locale>(
        1 to simplifiedChineseLocale,
        2 to traditionalChineseLocale,
        3 to englishLocale,
        4 to spanishLocale,
        5 to portugueseLocale,
        6 to frenchLocale,
        7 to russianLocale,
        9 to japaneseLocale,
        11 to indonesianLocale,
        12 to thaiLocale,
        13 to vietnameseLocale,
        14 to koreanLocale,
        15 to filipinoLocale,
        16 to germanLocale,
        8 to italianLocale,
        10 to arabicLocale,
        17 to hindiLocale,
        18 to bengaliLocale,
        21 to malayLocale,
        22 to turkishLocale,
        23 to polishLocale,
    )

    /**
     * Keys are the last three digits of a series id (see getLangIdForSeries) and values are app
     * language ids; for example 449 gives 1 and 446 gives 2.
     */
    val seriesLangIdMap = hashMapOf<Int, Int>(
        322 to 3,  // english
        375 to 4,  // spanish
        409 to 5,  // portuguese
        410 to 6,  // french
        418 to 7,  // russian
        419 to 9, // japanese
        414 to 11, // indonesian
        433 to 12, // thai
        435 to 13, // vietnam
        436 to 14, // korean
        445 to 15, // filipinoLocale
        412 to 16, // germanLocale
        413 to 8, // italianLocale
        415 to 10, // arabicLocale
        447 to 17, // hindiLocale
        448 to 18, // bengaliLocale
        449 to 1, // zh-CN
        446 to 2, // zh-TW
        495 to 21, // 马来西亚Locale
        497 to 22, // 土耳其
        501 to 23, // 波兰
    )

    /**
     * 当前语言
     */
    val currentLocale: Locale
        get() {
            // For example an id of 19 is not a key, so the system locale chosen in
            // initDefaultLanguage is returned.
            return langLocales[currentLangId] ?: defaultLocale
        }

    /**
     * 所有支持的语言
     */
    val supportedLocales = arrayListOf<Locale>(
        simplifiedChineseLocale,
        traditionalChineseLocale,
        englishLocale,
        spanishLocale,
        portugueseLocale,
        frenchLocale,
        russianLocale,
        japaneseLocale,
        indonesianLocale,
        thaiLocale,
        vietnameseLocale,
        koreanLocale,
        filipinoLocale,
        germanLocale,
        italianLocale,
        arabicLocale,
        hindiLocale,
        bengaliLocale,
        malayLocale,
        turkishLocale,
        polishLocale,
    )

    /**
     * 获取本地保存的语言id, 未保存时保存默认语言id
     */
    fun loadSavedLangId() {
        val savedLangId = AppPrefs.currentLangId
        // -1 is treated as "never saved".
        if (savedLangId == -1) {
            // 如果sp未初始化, sp存初始化语言id
            AppPrefs.currentLangId = defaultLangId
            // The default is saved and used so later reads find a real id instead of -1.
            currentLangId = defaultLangId
        } else {
            currentLangId = savedLangId
        }
    }

    /**
     * 初始化默认语言, 当前语言
     */
    fun initDefaultLanguage(context: Context) {
        defaultLocale = AppUtil.getSystemLocale()
        // Languages not listed here, such as "nl", fall through to 3.
        defaultLangId = when (defaultLocale.language) {
            "fil" -> 15
            "en" -> 3
            "es" -> 4
            "pt" -> 5
            "fr" -> 6
            "ru" -> 7
            "ja" -> 9
            "id", "in" -> 11
            "th" -> 12
            "vi" -> 13
            "ko" -> 14
            "de" -> 16
            "it" -> 8
            "ar" -> 10
            "hi" -> 17
            "bn" -> 18
            "ms" -> 21
            "tr" -> 22
            "pl" -> 23
            "zh" -> {
                // A "Hant" script gives 2; otherwise only an exact zh-CN match gives 1, so zh-SG
                // without a script gives 2.
                val script = defaultLocale.script
                if (script.equals("hant", ignoreCase = true)) {
                    2
                } else if (defaultLocale.language == simplifiedChineseLocale.language && defaultLocale.country == simplifiedChineseLocale.country) {
                    1
                } else {
                    2
                }
            }

            else -> 3
        }

        // Overwrites any earlier value; calling loadSavedLangId afterwards replaces it with the
        // saved id if one exists.
        currentLangId = defaultLangId
    }

    fun getDefaultSupportedLocales(): ArrayList<Locale> {
        // Returns the same list instance, so a caller that edits it changes supportedLocales too.
        return supportedLocales
    }

    /**
     * 当前语言id
     */
    val langId: Int
        get() = currentLangId

    fun getStringsFilePath(targetLangId: Int): String {
        // For example id 4 gives "<rootDir>/lang_resource/strings-4.json".
        val filePath = "${getLangResourceDir()}/strings-$targetLangId.json"
        return filePath
    }

    // 当前的语言是不是中文语言，包含简体还有正体中文
    fun isChinese(): Boolean {
        return currentLangId == 1 || currentLangId == 2
    }

    /**
     * 应用语言词条并刷新Context
     */
    fun applyLocaleStrings(
        targetLangId: Int, strMap: Map<String, String>
    ) {
        // An unknown id installs the strings under defaultLocale.
        val targetLangLocale = getLocale(targetLangId)

        // Strings for Restring's current locale are cleared first so entries from the previous
        // language do not remain alongside the new map.
        CDLanguageResourceManager.clearLocaleStrings(Restring.getLocale())
        CDLanguageResourceManager.setDefaultLocaleAndStrings(targetLangLocale, strMap)

        // The wrapped context is handed to CDComponent so that component resources read the newly
        // installed strings.
        CDApplication.baseContext =
            CDLanguageResourceManager.wrapContext(CDApplication.Companion.appContext)
        CDComponent.getInstance().setResourceContext(CDApplication.baseContext)
    }

    /**
     * 读取本地文件,设置语言
     */

    suspend fun useLocalRemoteResource(targetLangId: Int): Boolean {
        // With dynamic resources disabled this returns false without touching the disk.
        if (!CDLanguageResourceManager.isUseDynamicLangResource()) {
            return false
        }
        return withContext(Dispatchers.IO) {
            val targetFile = File(getStringsFilePath(targetLangId))
            if (targetFile.exists()) {
                var inputReader: InputStreamReader? = null
                try {
                    inputReader = InputStreamReader(FileInputStream(targetFile))
                    // The file must hold a single JSON object of string keys to string values.
                    val strMap = Gson().fromJson<HashMap<String, String>>(
                        inputReader, object : TypeToken<HashMap<String, String>>() {}.type
                    )
                    applyLocaleStrings(targetLangId, strMap)
                    return@withContext true
                } catch (e: Exception) {
                    e.printStackTrace()
                    // A file that fails to read, parse or apply is deleted so it is not loaded
                    // again.
                    targetFile.delete()
                } finally {
                    try {
                        // Closing the reader also closes the FileInputStream it wraps; close
                        // errors are ignored.
                        inputReader?.close()
                    } catch (ignore: Exception) {
                    }
                }
            }
            // Reached when the file is missing or loading failed.
            return@withContext false
        }
    }

    /**
     * 检查本地词语包, md5不一致时重新下载
     */
    suspend fun checkUpdateRemoteResource(languageEntity: LangResourceEntity): Boolean {
        if (!CDLanguageResourceManager.isUseDynamicLangResource()) {
            return false
        }
        return withContext(Dispatchers.IO) {
            // Becomes true only when every step below completes without an exception.
            var ret = false
            try {
                val targetDir = File(getLangResourceDir())
                if (!targetDir.exists()) {
                    targetDir.mkdirs()
                }
                val strFileMD5 = languageEntity.strFileMD5
                // Both the MD5 and the URL must be present, otherwise nothing is downloaded and
                // false is returned.
                if (strFileMD5.isNullOrBlank()) {
                    return@withContext false
                }
                val strResourceUrl = languageEntity.strResourceUrl
                if (strResourceUrl.isNullOrBlank()) {
                    return@withContext false
                }
                val filePath = getStringsFilePath(languageEntity.langId)
                val localMd5 = CipherUtil.fileMd5(File(filePath))
                // A matching MD5 leaves the existing file in place and still counts as success.
                if (localMd5 != strFileMD5) {
                    // 先下载到临时文件, 成功后替换原文件
                    val downloadingPath = "$filePath.downloading"
                    val downloadRet = VideoHttpRequest.downloadFile(strResourceUrl, downloadingPath)
                    // A failed download leaves the old file untouched, since only the
                    // ".downloading" file was written.
                    if (!downloadRet) {
                        return@withContext false
                    }
                    val targetFile = File(filePath)
                    val targetName = targetFile.name
                    if (targetFile.exists()) {
                        // The old file is removed before the temporary file is renamed onto its
                        // name.
                        targetFile.delete()
                    }
                    File(downloadingPath).renameFileInParent(targetName)
                }
                // True covers both "already up to date" and "freshly downloaded".
                ret = true
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return@withContext ret
        }
    }

    /**
     * 拉取接口，修改动态词语包
     */
    suspend fun tryChangeLanguageResourceWithLangId(langId: Int): Boolean {
        return withContext(Dispatchers.IO) {
            if (languageApiEntity == null) {
                // If this fetch fails, the cache stays null and the lookup below returns false.
                getServerLanguageList()
            }
            val languageEntity =
                languageApiEntity?.langResourceList?.find { it.langId == langId } ?: return@withContext false
            return@withContext tryChangeLanguageResource(languageEntity)

        }
    }

    suspend fun tryChangeLanguageResource(languageEntity: LangResourceEntity): Boolean {
        return withContext(Dispatchers.IO) {
            // The order is: make sure the file is current, apply it, and only then persist the id,
            // so a failed load leaves the current language unchanged.
            val loadFileRet = checkUpdateRemoteResource(languageEntity)
            if (loadFileRet) {
                val applyRet = useLocalRemoteResource(languageEntity.langId)
                if (applyRet) {
                    // Saves the id to memory, preferences and CDComponent, then the context is
                    // wrapped again with the new strings.
                    changeLangId(languageEntity.langId)
                    CDApplication.baseContext =
                        CDLanguageResourceManager.wrapContext(CDApplication.Companion.appContext)
                }
                return@withContext applyRet
            } else {
                return@withContext false
            }
        }
    }

    /**
     * 更新资源包
     */
    suspend fun initRemoteResourceFile() {
        if (!CDLanguageResourceManager.isUseDynamicLangResource()) {
            return
        }
        return withContext(Dispatchers.IO) {
            //先使用本地的,等待更新
            useLocalRemoteResource(currentLangId)
            val languageApiEntityResponse = getServerLanguageList()
            val languageApiEntity = languageApiEntityResponse.data
            if (languageApiEntityResponse.isSuccess && languageApiEntity != null) {
                //优先加载当前的语言的
                val languageEntity =
                    languageApiEntity.langResourceList.find { it.langId == currentLangId }
                if (languageEntity != null) {
                    val loadFileRet = checkUpdateRemoteResource(languageEntity)
                    if (loadFileRet) {
                        // Applied a second time only after the check succeeds, which picks up a
                        // newly downloaded file.
                        useLocalRemoteResource(currentLangId)
                    }
                } else {
                    //未获取到,使用服务端的默认语言
                    if (CDConfigs.isFallbackToDefaultLang) {
                        val defaultLanguageEntity =
                            languageApiEntity.langResourceList.find { it.langId == languageApiEntity.defaultLangId }
                        if (defaultLanguageEntity != null) {
                            tryChangeLanguageResource(defaultLanguageEntity)
                        }
                    }
                }
            }
        }
    }

    fun wrapContext(context: Context): Context {
        return try {
            // If wrapping throws, the original context is returned unchanged.
            AppUtil.wrapContextWithLocale(context, currentLocale)

        } catch (throwable: Throwable) {
            throwable.printStackTrace()
            context
        }
    }


    /**
     * 获取词语语言包列表
     */
    suspend fun getServerLanguageList(): VideoHttpResponse<LanguageApiEntity> {
        return withContext(Dispatchers.IO) {
            val languageApiEntityResponse = CDAccountRepository.getInstance().getServerLanguageList()
            // A failed response does not clear an earlier cached list; the raw response is
            // returned either way.
            if (languageApiEntityResponse.isSuccess && languageApiEntityResponse.data != null) {
                languageApiEntity = languageApiEntityResponse.data
            }
            return@withContext languageApiEntityResponse
        }
    }


    fun getLangResourceDir(): String {
        val targetDir = "${CDConfigs.rootDir}/lang_resource"
        return targetDir
    }


    fun getLocale(langId: Int): Locale {
        // Same fallback as currentLocale.
        return langLocales[langId] ?: defaultLocale
    }



    fun getLangIdForSeriesLang(seriesLangId: Int): Int {
        // -1 marks a series language code with no app language.
        return seriesLangIdMap[seriesLangId] ?: -1
    }

    fun getLangIdForSeries(seriesId: Long): Int {
        if (seriesId <= 0) return -1
        // For example 10322 % 1000 = 322 gives 3, while 5000 gives 0, which is not a key, so the
        // result is -1; ids of zero or below return -1 early.
        return getLangIdForSeriesLang((seriesId % 1000).toInt())
    }

    /**
     * 内部调用
     */
    private fun changeLangId(newLangId: Int): Boolean {
        // The new id is written to memory, preferences and the shared component in that order, so
        // later reads of langId agree with what is saved.
        currentLangId = newLangId
        AppPrefs.currentLangId = newLangId
        AppGlobal.cdComponent.setLangId(newLangId)

        //更新神策的固定属性
        SensorsDataHelper.ensureProperties()

        // The upload runs in the background with the new id, and this method returns true without
        // waiting for it.
        KtCoroutineUtil.globalIOCoroutineScope.launch {
            CDAccountManager.uploadUserInfo(langId = currentLangId.toString())
        }
        return true
    }
}
