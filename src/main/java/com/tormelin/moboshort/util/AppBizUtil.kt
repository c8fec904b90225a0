package com.tormelin.moboshort.util

import android.content.Context
import com.tormelin.moboshort.core.biz.AppPrefs
import com.tormelin.moboshort.core.biz.CDConfigs
import com.tormelin.moboshort.core.langresource.CDLanguageBizManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Text helpers of the app's screens: resource templates, counts, times and the agreement pages.
 */
object AppBizUtil {

    // Locale of the numbers and dates written here; syncLocal follows the app's language
    private var locale: Locale = Locale.getDefault()

    /**
     * The string resource resId filled with args, as String.format does.
     */
    fun getFormattedString(context: Context, resId: Int, vararg args: Any?): String {
        return String.format(locale, context.getString(resId), *args)
    }

    /**
     * Compact count: below 1000 as it is, then thousands and millions with one decimal cut off
     * (not rounded) and no ".0": 999, 1K, 1.2K, 999.9K, 1M, 12.5M.
     */
    fun formatCount(count: Long): String {
        if (count < 1000L) return count.toString()
        val unit = if (count < 1_000_000L) 1000L else 1_000_000L
        val suffix = if (unit == 1000L) "K" else "M"
        val whole = count / unit
        val tenth = count % unit * 10 / unit
        return if (tenth == 0L) "$whole$suffix" else "$whole.$tenth$suffix"
    }

    /**
     * The full count with the language's thousands separator, e.g. 12,345.
     */
    fun typeSeparator(count: Long): String {
        return String.format(locale, "%,d", count)
    }

    /**
     * Time of a comment or reply (epoch milliseconds) as date and time of day.
     */
    fun formatTime(timestamp: Long): String {
        return SimpleDateFormat("yyyy-MM-dd HH:mm", locale).format(Date(timestamp))
    }

    /**
     * A chat message's time with the parts the flags ask for: the date (yyyy-MM-dd), the hour
     * (both digits "hh", or one digit "h" when only one of the two hour flags is set), the
     * minutes, the twelve-hour clock instead of the 24-hour one, and the AM/PM marker.
     */
    fun formatChatTime(
        timeMillis: Long,
        showDate: Boolean,
        showFirstHour: Boolean,
        showSecondHour: Boolean,
        showMinute: Boolean,
        twelveHourFormat: Boolean,
        showAmPm: Boolean,
    ): String {
        val hourLetter = if (twelveHourFormat) "h" else "H"
        val hour = when {
            showFirstHour && showSecondHour -> hourLetter + hourLetter
            showFirstHour || showSecondHour -> hourLetter
            else -> ""
        }
        val time = listOf(hour, if (showMinute) "mm" else "").filter { it.isNotEmpty() }.joinToString(":")
        val pattern = listOf(
            if (showDate) "yyyy-MM-dd" else "",
            time,
            if (showAmPm) "a" else "",
        ).filter { it.isNotEmpty() }.joinToString(" ")
        return SimpleDateFormat(pattern, locale).format(Date(timeMillis))
    }

    /**
     * An expiry time from the server (epoch seconds) with the parts that the flags of
     * formatChatTime ask for.
     */
    fun formatExpireTime(
        expireTime: Long,
        showDate: Boolean,
        showFirstHour: Boolean,
        showSecondHour: Boolean,
        showMinute: Boolean,
        twelveHourFormat: Boolean,
        showAmPm: Boolean,
    ): String {
        return formatChatTime(
            expireTime * 1000, showDate, showFirstHour, showSecondHour, showMinute, twelveHourFormat, showAmPm
        )
    }

    /**
     * The terms-of-service page, served by the API host that the app's requests go to.
     */
    fun serviceAgreementUrl(): String = pageUrl("agreement")

    /**
     * The privacy-policy page, served by the API host that the app's requests go to.
     */
    fun privacyPolicyUrl(): String = pageUrl("privacy")

    /**
     * Takes the app's current language for the numbers and dates written here.
     */
    fun syncLocal() {
        locale = CDLanguageBizManager.currentLocale
    }

    // The host that VideoHttpRequest uses: the stored gateway host, else CDConfigs.baseUrl
    private fun pageUrl(name: String): String {
        val base = AppPrefs.videoHttpServiceGatewayHost.ifBlank { CDConfigs.baseUrl }
        return base.trimEnd('/') + "/page/" + name + ".html"
    }
}
