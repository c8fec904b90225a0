/*
 * Turns an outlink string into an NdAction with four parts: the action name between the first
 * colon and the first "(", the text inside the outer parentheses, a query-style parameter map and
 * a tracking position. Plain http or https links are first wrapped as a toinweb action, so parse
 * accepts them, but isNdAction only accepts strings that already start with the prefix. parse does
 * not check actionName against the name constants below.
 */
package com.tormelin.moboshort.core.biz

import android.net.Uri
import androidx.annotation.Keep
import java.io.Serializable
import java.util.regex.Pattern

/**
 * OutLink相关
 */
@Keep
data class NdAction(
    val raw: String,                                    //原始外链字符串
    val actionName: String,                             //外链动作名称
    val actionParams: String,                           //外链动作参数
    val parsedActionParamsMap: HashMap<String, String>, //解析后的外链动作参数
    val cdTrackPosition: String) : Serializable {       //运营打点使用参数


    companion object {

        const val ND_ACTION_PREFIX = "ndaction:"

        const val ND_ACTION_TO_WEB = "toweb"
        const val ND_ACTION_TO_IN_WEB = "toinweb"
        const val ND_ACTION_TO_IN_WEB_WITH_TP = "toinwebwithtp"
        const val ND_ACTION_TO_BROWSER = "tobrowser"//去浏览器
        const val ND_ACTION_TO_BROWSER_WITH_PARAMS = "tobindemail"//去浏览器
        const val ND_ACTION_TO_WALLET = "towallet" //钱包（会员中心）
        const val ND_ACTION_TO_SIGN_IN = "tosignin" //去签到
        const val ND_ACTION_SWITCH_TO_MAIN_TAB = "switchtotab"//切换主Tab
        const val ND_ACTION_SWITCH_TO_CHANNEL_TAB = "switchtochanneltab"//切换频道Tab
        const val ND_ACTION_RECHARGE_INAPP = "rechargeinapp"//应用内充值
        const val ND_ACTION_RECHARGE_SUBS = "rechargesubs"//应用内订阅
        const val ND_ACTION_RECHARGE_CENTER = "rechargecenter"//充值中心(商城首页)
        const val ND_ACTION_SHOW_SHARE_VIEW = "showshareview"//分享
        const val ND_ACTION_SHOW_CUSTOM_XIAOAN_CONVERSATION = "talktoxiaoan"//进入AI Talking
        const val ND_ACTION_PLAY_VIDEO = "playvideo"//播放视频
        const val ND_ACTION_REFRESH_USER_INFO = "refreshuserinfo"//刷新用户相关接口
        const val ND_ACTION_INTERNAL_HTTP_PROXY = "httpproxy"//内部用
        const val ND_ACTION_INTERNAL_SWITCH_SCREENSHOT="switchScreenshot"//内部用

        /**
         * Lazy match from just after the first colon up to the first "(": for example,
         * "ndaction:playvideo(id=5)" gives "playvideo". A string without "(" has no match.
         */
        private val actionNamePattern = Pattern.compile("(?<=:).+?(?=\\()")
        /**
         * Greedy match from after the first "(" to the last ")", so parentheses nested inside the
         * parameters stay whole.
         */
        private val actionParamsPattern = Pattern.compile("(?<=\\().*(?=\\))")

        fun parse(ndActionStr: String): NdAction? {
            if (ndActionStr.isBlank()) return null

            //对于外链为URL的情况（http://、https://）, 转换为toinweb格式
            val tmpStr = if (ndActionStr.startsWith("http://")
                || ndActionStr.startsWith("https://")
            ) {
                "${ND_ACTION_PREFIX}${ND_ACTION_TO_IN_WEB}($ndActionStr)"
            } else {
                ndActionStr
            }

            //如果不是外链结构，则直接返回
            if (!tmpStr.startsWith("ndaction:")) return null

            // Any exception thrown while matching or reading parameters is printed, and parse then
            // returns null.
            try {
                val actionNameMatcher = actionNamePattern.matcher(tmpStr)
                val actionParamsMatcher = actionParamsPattern.matcher(tmpStr)

                val actionName = if (actionNameMatcher.find()) tmpStr.substring(
                    actionNameMatcher.start(), actionNameMatcher.end()
                ) else ""

                val actionParams = if (actionParamsMatcher.find()) tmpStr.substring(
                    actionParamsMatcher.start(), actionParamsMatcher.end()
                ) else ""

                // With no "(" or nothing before it, there is no action and no result.
                if (actionName.isBlank()) return null

                // split always returns at least one element (an empty string gives [""]), so the
                // branch below always runs, and the final return null is reached only through a
                // caught exception.
                val actionParamArray = actionParams.split(",")
                if (actionParamArray.isNotEmpty()) {
                    // Only when there are two or more comma parts is the last one read as the
                    // tracking position: "a=1,TrackPosition=home" gives "home". A single part
                    // leaves the position empty.
                    val actionTrackPos =
                        if (actionParamArray.size > 1) {
                            runCatching {
                                actionParamArray[actionParamArray.size - 1].replace("TrackPosition=", "")
                            }.getOrDefault("")
                        } else {
                            ""
                        }

                    val apkParamsMap = HashMap<String, String>()

                    // Only the first comma part fills the map and becomes actionParams. Any middle
                    // parts are kept only inside raw.
                    var parsedAction = actionParamArray[0]
                    if (parsedAction.isNotBlank()) {

                        parsedAction = parsedAction.replace("+", "%2B") //防止+被解析为空格

                        // A bare query such as "id=5&ep=2" is put behind a placeholder https host
                        // so that Uri can split it. A full URL keeps its own query, and its path
                        // does not reach the map.
                        val urlParams = Uri.parse(if (parsedAction.startsWith("http://") || parsedAction.startsWith("https://")) {
                            parsedAction
                        } else {
                            "https://www.baidu.com?$parsedAction" //随便拼接一个合法的url地址
                        })

                        // Each name is read once, and getQueryParameter returns its first decoded
                        // value, so "a=1&a=2" stores a=1.
                        urlParams.queryParameterNames.forEach {
                            if (!it.isNullOrBlank()) {
                                try {
                                    urlParams.getQueryParameter(it)?.let { value ->
                                        apkParamsMap[it] = value
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    }

                    // For plain URLs, raw holds the wrapped ndaction string, not the caller's
                    // input.
                    return NdAction(tmpStr, actionName, parsedAction, apkParamsMap, actionTrackPos)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return null
        }

        fun isNdAction(ndActionStr: String): Boolean {
            return ndActionStr.isNotBlank() && ndActionStr.startsWith(ND_ACTION_PREFIX)
        }

    }
}
