package com.tormelin.moboshort.core.util

import com.tormelin.moboshort.core.langresource.CDLanguageBizManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

object DateTimeUtil {

    fun format2(time: Long, pattern: String): String {
        val date = Date(time)
        val sdf = SimpleDateFormat(pattern, CDLanguageBizManager.getCurrentLocale())
        return sdf.format(date)
    }

    /**
     * 当前时区相对UTC时区的偏移，单位秒
     */
    fun timeZoneOffsetSeconds(): Int {
        val tz = TimeZone.getDefault()
        // Adds the DST saving only when DST is in effect. A +1h zone with 1h DST gives 7200
        // in summer and 3600 otherwise.
        val offset = tz.getOffset(System.currentTimeMillis())
        return offset / 1000
    }
}
