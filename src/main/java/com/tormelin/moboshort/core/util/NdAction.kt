/*
 * Parses action strings of the form ndaction:name(params) into a serializable NdAction value, and
 * also turns plain http or https links into a toinweb action. parseAction finds the name and the
 * parenthesised text with two regexes, then splits the parameters on commas. The first segment
 * becomes a key/value map through Android's Uri query parsing, and a later segment supplies the
 * track position. Any input that cannot be parsed yields null rather than an exception.
 */
package com.tormelin.moboshort.core.util

import android.net.Uri
import androidx.annotation.Keep
import java.io.Serializable
import java.util.HashMap
import java.util.regex.Pattern

/**
 * A parsed action. raw is the ndaction string after any http wrapping, and actionParams holds only
 * the first comma-separated segment of the parenthesised text.
 */
@Keep
data class NdAction(
    val raw: String,
    val actionName: String,
    val actionParams: String,
    val parsedActionParamsMap: HashMap<String, String>,
    val cdTrackPosition: String
) : Serializable {

    companion object {
        const val ND_ACTION_PREFIX = "ndaction:"
        const val ND_ACTION_TO_WEB = "toweb"
        const val ND_ACTION_TO_IN_WEB = "toinweb"
        const val ND_ACTION_TO_BROWSER = "tobrowser"
        const val ND_ACTION_TO_BROWSER_WITH_PARAMS = "tobindemail"
        const val ND_ACTION_REFRESH_USER_INFO = "refreshuserinfo"
        const val ND_ACTION_INTERNAL_HTTP_PROXY = "httpproxy"
        const val ND_ACTION_INTERNAL_SWITCH_SCREENSHOT = "switchScreenshot"
        const val ND_ACTION_SWITCH_TO_MAIN_TAB = "switchtotab"
        const val ND_ACTION_SWITCH_TO_CHANNEL_TAB = "switchtochanneltab"
        const val ND_ACTION_TO_SIGN_IN = "tosignin"
        const val ND_ACTION_SHOW_CUSTOM_XIAOAN_CONVERSATION = "talktoxiaoan"
        const val ND_ACTION_SHOW_SHARE_VIEW = "showshareview"
        const val ND_ACTION_RECHARGE_CENTER = "rechargecenter"
        const val ND_ACTION_RECHARGE_INAPP = "rechargeinapp"
        const val ND_ACTION_RECHARGE_SUBS = "rechargesubs"
        const val ND_ACTION_PLAY_VIDEO = "playvideo"
        const val ND_ACTION_TO_WALLET = "towallet"
        /**
         * Lazily matches from the first ':' up to the next '(', so ndaction:toweb(a=1) yields
         * toweb.
         */
        private val actionNamePattern = Pattern.compile("(?<=\\:).+?(?=\\()")
        /**
         * Greedy, so it spans to the last ')' and keeps any nested parentheses inside the
         * parameters.
         */
        private val actionParamsPattern = Pattern.compile("(?<=\\().*(?=\\))")

        fun isNdAction(actionUrl: String): Boolean {
            return if (actionUrl.isBlank()) {
                false
            } else {
                actionUrl.startsWith(ND_ACTION_PREFIX)
            }
        }

        // 如果 actionUrl 不是符合要求的链接，会返回null
        fun parseAction(actionUrl: String): NdAction? {
            if (actionUrl.isBlank()) {
                return null
            }
            val actionUrlParsed = if (actionUrl.startsWith("http://")
                || actionUrl.startsWith("https://")
            ) {
                "ndaction:toinweb($actionUrl)"
            } else {
                actionUrl
            }
            if (!actionUrlParsed.startsWith(ND_ACTION_PREFIX)) {
                return null
            }
            try {
                val matcherName = actionNamePattern.matcher(actionUrlParsed)
                val matcherParams = actionParamsPattern.matcher(actionUrlParsed)
                // If no '(' follows the name, find fails, the name stays empty and the method
                // returns null below.
                var actionName = if (matcherName.find()) {
                    actionUrlParsed.substring(matcherName.start(), matcherName.end())
                } else {
                    ""
                }
                val actionParams = if (matcherParams.find()) {
                    actionUrlParsed.substring(matcherParams.start(), matcherParams.end())
                } else {
                    ""
                }
                if (actionName.isBlank()) return null
                val mArr = actionParams.split(",")
                if (mArr.isNotEmpty()) {
                    // Only the last segment counts here. For ndaction:toweb(a=1,TrackPosition=3),
                    // positions is 3 and the segment a=1 is parsed as the map.
                    val positions = if (mArr.size > 1) {
                        runCatching {
                            // 最后一个参数为 TrackPosition=xxx
                            mArr[mArr.size - 1].replace("TrackPosition=", "")
                        }.getOrNull().orEmpty()
                    } else {
                        ""
                    }
                    // Only segment 0 is parsed into the map, so any middle segments are dropped.
                    var tmpParams = mArr[0]
                    // ndaction:xxx(形式，那直接去找index为0的字符串解析键值对
                    val map = HashMap<String, String>()
                    if (tmpParams.isNotBlank()) {
                        // 解析类似 a=xxx&b=2321的字符串
                        tmpParams = tmpParams.replace("+", "%2B")
                        var tmpParams2 = tmpParams
                        if (!tmpParams2.startsWith("http://")
                            && !tmpParams2.startsWith("https://")) {
                            // Prepending a fixed https URL and '?' turns bare text like a=x&b=y
                            // into a query string that Uri.parse can split.
                            tmpParams2 = "https://www.baidu.com?$tmpParams2"
                        }
                        val uri = Uri.parse(tmpParams2)
                        // Blank keys are skipped, and keys whose value comes back null are left
                        // out of the map.
                        for (key in uri.queryParameterNames) {
                            if (key.isNotBlank()) {
                                try {
                                    val value = uri.getQueryParameter(key)
                                    if (value != null) {
                                        map[key] = value
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    }
                    return NdAction(actionUrlParsed, actionName, tmpParams, map, positions)
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            return null
        }

    }
}
