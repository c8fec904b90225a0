/*
 * Wraps Gson so failures come back as an empty string or null instead of throwing; each call
 * builds a new Gson instance.
 */
package com.tormelin.moboshort.core.util

import com.google.gson.Gson

object GsonUtil {
    fun toJson(obj: Any): String {
        try {
            return Gson().toJson(obj)
        } catch (e: Exception) {
            return ""
        }
    }

    fun <T> fromJson(jsonStr: String?, clazz: Class<T>): T? {
        if (jsonStr == null) return null
        try {
            return Gson().fromJson<T?>(jsonStr, clazz)
        } catch (e: Exception) {
            return null
        }
    }
}
