/*
 * Compares calendar days and turns second or millisecond durations into zero-padded day, hour,
 * minute and second text joined by a separator the caller chooses. The millisecond variants
 * truncate to whole seconds and hand off to the seconds variants. Those peel off days, hours and
 * minutes in turn by division and pass each remainder on to the next smaller unit.
 */
package com.tormelin.moboshort.util

import java.util.Calendar
import java.util.Date
import java.util.TimeZone

object DateTimeUtil {
    /**
     * Two calendars fall on the same day only when era, year and day-of-year all match, and any
     * exception from a field read gives false; each calendar is read in its own time zone, so the
     * local dates are compared.
     */
    fun isSameDay(calendar1: Calendar, calendar2: Calendar): Boolean {
        try {
            return calendar1.get(Calendar.ERA) == calendar2.get(Calendar.ERA) && calendar1.get(Calendar.YEAR) == calendar2.get(
                Calendar.YEAR
            ) && calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR)
        } catch (ex: Exception) {
            return false
        }
    }

    fun isSameDayByMillis(time1: Long, time2: Long): Boolean {
        try {
            // Both instants are read in the default zone, so 23:30 and 00:10 the next morning give
            // false although they are forty minutes apart.
            val cal1 = Calendar.getInstance()
            cal1.time = Date(time1)
            val cal2 = Calendar.getInstance()
            cal2.time = Date(time2)
            return isSameDay(cal1, cal2)
        } catch (ex: Exception) {
            return false
        }
    }

    /**
     * Adds the zone's DST saving only while DST is in effect. A zone one hour ahead with a one-hour
     * saving gives 7200 in summer and 3600 otherwise.
     */
    fun getTimeZoneOffsetSeconds(): Int {
        val tz = TimeZone.getDefault()
        // The millisecond offset is divided down to seconds, so a zone at UTC+5:30 gives 19800.
        return tz.getOffset(System.currentTimeMillis()) / 1000
    }

    fun formatMillisDhms(finishTime: Long, separator: String): String {
        // Division truncates toward zero, so 59999 ms becomes 59 seconds, which with ":" gives
        // "00:00:00:59".
        return formatDurationDhms(finishTime / 1000, separator)
    }

    /**
     * 根据剩余秒数 得到剩余的时间的格式化数据
     *
     * @param totalTimeInSeconds 总共的时间
     * @return 格式化的天时分秒
     */
    fun formatDurationDhms(totalTimeInSeconds: Long, separator: String): String {
        var days: Long = 0
        var hours: Long = 0
        var minutes: Long = 0
        var seconds: Long = 0
        // delta holds the seconds not yet assigned to a larger unit. For example, 90061 gives 1
        // day (86400), then 1 hour from 3661, then 1 minute from 61, leaving 1 second, so the
        // result is "01:01:01:01".
        var delta: Long = totalTimeInSeconds
        run {
            val secondsInMilli = SECONDS_IN_DAY
            if (secondsInMilli <= delta) {
                // totalTimeInSeconds still equals delta here, because nothing has been subtracted
                // yet.
                days = totalTimeInSeconds / secondsInMilli
                delta -= days * secondsInMilli
            }
        }
        run {
            val secondsInMilli = SECONDS_IN_HOUR
            if (secondsInMilli <= delta) {
                hours = delta / secondsInMilli
                delta -= hours * secondsInMilli
            }
        }
        run {
            val secondsInMilli = SECONDS_IN_MINUTE
            if (secondsInMilli <= delta) {
                minutes = delta / secondsInMilli
                delta -= minutes * secondsInMilli
            }
        }
        run {
            val secondsInMilli = 1
            // A negative total skips every branch, so all units stay zero and the result is
            // "00:00:00:00".
            if (0 <= delta) {
                seconds = delta / secondsInMilli
                delta -= seconds * secondsInMilli
            }
        }
        val builder = StringBuilder()
        // Values below 10 get one leading zero, and larger values print in full, so 123 days gives
        // "123".
        if (days < 10) {
            builder.append("0").append(days).append(separator)
        } else {
            builder.append(days).append(separator)
        }
        if (hours < 10) {
            builder.append("0").append(hours).append(separator)
        } else {
            builder.append(hours).append(separator)
        }
        if (minutes < 10) {
            builder.append("0").append(minutes).append(separator)
        } else {
            builder.append(minutes).append(separator)
        }
        if (seconds < 10) {
            builder.append("0").append(seconds)
        } else {
            builder.append(seconds)
        }
        return builder.toString()
    }

    fun formatMillisHms(finishTime: Long, separator: String): String {
        return formatDurationHms(finishTime / 1000, separator)
    }

    /**
     * There is no day unit here, so hours can pass 23: 90061 seconds gives "25:01:01".
     */
    fun formatDurationHms(
        totalTimeInSeconds: Long,
        separator: String
    ): String {
        var hours: Long = 0
        var minutes: Long = 0
        var seconds: Long = 0
        var delta: Long = totalTimeInSeconds
        run {
            val secondsInMilli = SECONDS_IN_HOUR
            if (secondsInMilli <= delta) {
                hours = delta / secondsInMilli
                delta -= hours * secondsInMilli
            }
        }
        run {
            val secondsInMilli = SECONDS_IN_MINUTE
            if (secondsInMilli <= delta) {
                minutes = delta / secondsInMilli
                delta -= minutes * secondsInMilli
            }
        }
        run {
            val secondsInMilli = 1
            if (0 <= delta) {
                seconds = delta / secondsInMilli
                delta -= seconds * secondsInMilli
            }
        }
        val builder = StringBuilder()
        if (hours < 10) {
            builder.append("0").append(hours).append(separator)
        } else {
            builder.append(hours).append(separator)
        }
        if (minutes < 10) {
            builder.append("0").append(minutes).append(separator)
        } else {
            builder.append(minutes).append(separator)
        }
        if (seconds < 10) {
            builder.append("0").append(seconds)
        } else {
            builder.append(seconds)
        }
        return builder.toString()
    }

    private const val SECONDS_IN_DAY: Long = 60 * 60 * 24
    private const val SECONDS_IN_HOUR: Long = 60 * 60
    private const val SECONDS_IN_MINUTE: Long = 60
}
