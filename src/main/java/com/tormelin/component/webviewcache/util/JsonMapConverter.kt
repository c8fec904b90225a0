/*
 * Recursively turns an org.json object into plain Kotlin maps and lists.
 */
package com.tormelin.component.webviewcache.util

import org.json.JSONArray
import org.json.JSONObject

object JsonMapConverter {

    /** Nested objects become maps, arrays lists, and JSON null null. */
    fun toMap(json: JSONObject): HashMap<String, Any?> {
        val map = HashMap<String, Any?>()
        for (key in json.keys()) {
            map[key] = toValue(json.opt(key))
        }
        return map
    }

    private fun toValue(value: Any?): Any? = when (value) {
        // NULL must match before else, or the sentinel would reach the map instead of null.
        JSONObject.NULL, null -> null
        is JSONObject -> toMap(value)
        is JSONArray -> (0 until value.length()).map { toValue(value.opt(it)) }
        else -> value
    }
}
