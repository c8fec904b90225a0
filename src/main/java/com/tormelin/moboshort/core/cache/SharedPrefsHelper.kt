/*
 * Wraps one private preferences file with typed reads and writes. Each put uses apply(), so the
 * in-memory value changes at once and the disk write finishes later.
 */
package com.tormelin.moboshort.core.cache

import android.content.Context
import android.content.SharedPreferences

/**
 * Typed access to one private SharedPreferences file.
 */
class SharedPrefsHelper(context: Context, name: String) {
    private val prefs: SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * A missing key gives defValue. Reading a key stored under another type throws
     * ClassCastException.
     */
    fun getString(key: String, defValue: String = ""): String = prefs.getString(key, defValue) ?: defValue

    fun putString(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    fun getBoolean(key: String, defValue: Boolean): Boolean = prefs.getBoolean(key, defValue)

    fun putBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    fun getInt(key: String, defValue: Int): Int = prefs.getInt(key, defValue)

    fun putInt(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }

    /**
     * With no default given, -1 marks a missing value.
     */
    fun getLong(key: String, defValue: Long = -1L): Long = prefs.getLong(key, defValue)

    fun putLong(key: String, value: Long) {
        prefs.edit().putLong(key, value).apply()
    }
}
