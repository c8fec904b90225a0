/*
 * Exposes app settings as typed properties over two lazily created SharedPrefsHelper stores named
 * "settings" and "payPrefs". Both are built from CDApplication.appContext on first access, so the
 * application context must be ready before any stored property is read. Each stored property's
 * getter and setter reads or writes one key in the settings store with a fixed default. memoryFlag
 * lives only in memory and starts as false in every new process.
 */
package com.tormelin.moboshort.core.biz

import com.tormelin.moboshort.core.CDApplication
import com.tormelin.moboshort.core.cache.SharedPrefsHelper

object AppPrefs {
    private val settingsPrefsLazy: Lazy<SharedPrefsHelper> = lazy { createSettingsPrefs() }
    private fun createSettingsPrefs() = SharedPrefsHelper(CDApplication.appContext, "settings")

    private val payPrefsLazy: Lazy<SharedPrefsHelper> = lazy { createPayPrefs() }
    private fun createPayPrefs() = SharedPrefsHelper(CDApplication.appContext, "payPrefs")


    var memoryFlag = false

    val settingsPrefs: SharedPrefsHelper get() = settingsPrefsLazy.value
    val payPrefs: SharedPrefsHelper get() = payPrefsLazy.value

    var videoHttpServiceGatewayHost: String
        get() = settingsPrefs.getString("videoHttpServiceGatewayHost", "")
        set(value) {
            settingsPrefs.putString("videoHttpServiceGatewayHost", value)
        }

    var showcasedCommentGuide: Boolean
        get() = settingsPrefs.getBoolean("showcasedCommentGuide", true)
        set(value) {
            settingsPrefs.putBoolean("showcasedCommentGuide", value)
        }

    var playResolution: Int
        get() = settingsPrefs.getInt("playResolution", -1)
        set(value) {
            settingsPrefs.putInt("playResolution", value)
        }
    /**
     * Reads the same key as playResolution but defaults to 720 instead of -1. Once a value is
     * stored, both properties return it.
     */
    val defaultPlayResolution: Int
        get() = settingsPrefs.getInt("playResolution", 720)

    var installTime: Long
        get() = settingsPrefs.getLong("installTime")
        set(value) {
            settingsPrefs.putLong("installTime", value)
        }

    var isFirstLaunch: Boolean
        get() = settingsPrefs.getBoolean("isFirstLaunch", true)
        set(value) {
            settingsPrefs.putBoolean("isFirstLaunch", value)
        }
    var currentLangId: Int
        get() = settingsPrefs.getInt("currentLangId", -1)
        set(value) {
            settingsPrefs.putInt("currentLangId", value)
        }

    var appVersionName: String
        get() = settingsPrefs.getString("appVersionName")
        set(value) {
            settingsPrefs.putString("appVersionName", value)
        }
    var appVersionCode: String
        get() = settingsPrefs.getString("appVersionCode")
        set(value) {
            settingsPrefs.putString("appVersionCode", value)
        }
    var autoUnlockNextEpis: Boolean
        get() = settingsPrefs.getBoolean("autoUnlockNextEpis", false)
        set(value) {
            settingsPrefs.putBoolean("autoUnlockNextEpis", value)
        }
}
