/*
 * Turns SRT subtitle text into a SubtitleModel. parseSubtitles reads the content line by line
 * through createReader: '#' lines go to a style list, and each group of index, time and text lines
 * becomes a Subtitle whose times come from parseTime. After reading, each cue's text is trimmed
 * and a leading {region=...} block is split off through parseRegion. The collected style lines
 * then go to parseStyles, which fills one SubtitleStyle with global settings and passes each
 * attrs= line to parseExtStyle, keyed by its id. Malformed entries are mostly skipped silently
 * rather than reported.
 */
package com.tormelin.moboshort.player.subtitle.srt

import android.graphics.Color
import android.util.Size
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.util.regex.Pattern

object SRTParser {
    @JvmField
    val utf8Charset: Charset = StandardCharsets.UTF_8

    // 正则表达式预编译
    // A style line between cues: "#font-color=#FFFFFF", "#attrs=[id=1][font-bold=1]"
    @JvmField
    val styleLinePattern: Pattern = Pattern.compile("^\\uFEFF?#\\s*(.+?)\\s*$")
    // A cue's index line: "12" (the file may open with a byte order mark, as before a style line)
    @JvmField
    val subtitleIndexPattern: Pattern = Pattern.compile("^\\uFEFF?\\s*(\\d+)\\s*$")
    // A cue's time line: "00:00:01,500 --> 00:00:03,250"
    @JvmField
    val timeLinePattern: Pattern = Pattern.compile("(\\d+:\\d{2}:\\d{2}[,.]\\d{3})\\s*-->\\s*(\\d+:\\d{2}:\\d{2}[,.]\\d{3})")
    // hours, minutes, seconds, milliseconds of one time
    @JvmField
    val timeFormatPattern: Pattern = Pattern.compile("(\\d+):(\\d{2}):(\\d{2})[,.](\\d{3})")
    // A cue's own region before its text: "{region=600,120,60,1000}Hello"
    @JvmField
    val regionPattern: Pattern = Pattern.compile("^\\{(region=[^}]*)}(.*)$", Pattern.DOTALL)

    /**
     * Each line is the text after '#', e.g. "font-color=#FFFFFF". Lines are split on '=' and only
     * the first two pieces are used, so a value containing '=' is cut short. A value that fails to
     * parse, such as an unknown colour name or a non-integer region, throws and is swallowed,
     * leaving that field at its SubtitleStyle default; a later line for the same key overwrites an
     * earlier one.
     */
    fun parseStyles(lines: ArrayList<String>): SubtitleStyle {
        val style = SubtitleStyle()
        val extStyles = HashMap<String, ExtSubtitleStyle>()
        lines.forEach { item ->
            if (item.startsWith("attrs=")) {
                val extSubtitleStyle = parseExtStyle(item)
                if (null != extSubtitleStyle) {
                    // A later attrs line with the same id replaces the earlier one.
                    extStyles[extSubtitleStyle.id] = extSubtitleStyle
                }
                return@forEach
            }
            val styleData = item.split(*charArrayOf('='))
            if (styleData.size < 2) {
                return@forEach
            }
            val (styleItem, styleValue) = styleData
            try {
                when (styleItem) {
                    "font-color" -> {
                        style.textColor = Color.parseColor(styleValue.trim())
                    }

                    "font-size" -> {
                        styleValue.trim().toFloatOrNull()?.let { style.textSize = it }
                    }

                    "font-stroke" -> {
                        val strokeData = styleValue.trim().split(",")
                        // e.g. "#000000,2.5" sets stroke colour and width 2.5; a missing or
                        // non-numeric width leaves the width unchanged.
                        style.storkColor = Color.parseColor(strokeData[0])
                        strokeData.getOrNull(1)?.toDoubleOrNull()?.let { style.storkWidth = it }
                    }
                    "region" -> {
                        var sizeData = styleValue.trim().split(",")
                        // Returning from forEach skips only this line, not the remaining styles.
                        if (sizeData.size != 4) {
                            return@forEach
                        }
                        // For "600,120,60,1000" this gives Size(600, 120); the last two numbers
                        // are only counted, never read.
                        style.region = Size(sizeData[0].toInt(), sizeData[1].toInt())
                    }
                    else -> {
                        // 不解析
                    }
                }
            } catch (e: Exception) {
            }
        }
        style.extStyle = extStyles
        return style
    }

    /**
     * Accepts exactly "region=a,b,c,d" and returns Size(a, b), e.g. "region=600,120,60,1000" gives
     * Size(600, 120); a wrong key, a count other than four, or a non-integer first or second
     * number yields null.
     */
    fun parseRegion(regionStr: String): Size? {
        try {
            var sizeData = regionStr.split(*charArrayOf('='))
            if (sizeData.size != 2) {
                return null
            }
            if (sizeData.first() != "region") {
                return null
            }
            sizeData = sizeData[1].trim().split(",")
            if (sizeData.size != 4) {
                return null
            }
            val region = Size(sizeData[0].toIntOrNull() ?: return null, sizeData[1].toIntOrNull() ?: return null)
            return region
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Each cue is an index line, a time line, then text lines up to a blank line or end of input.
     * Any exception during reading, including a bad time from parseTime, ends the loop but keeps
     * the cues already added.
     */
    fun parseSubtitles(content: String, keepNewlinesEscape: Boolean): SubtitleModel {
        val subs = ArrayList<Subtitle>()
        val stylesLines = ArrayList<String>()
        lateinit var reader: BufferedReader
        try {
            reader = createReader(content)
        } catch (e: Exception) {
            e.printStackTrace()
            // If the reader cannot be built, an empty cue list with a default style is returned.
            return SubtitleModel(subs, parseStyles(stylesLines))
        }

        var line: String?
        var sub = Subtitle()
        val builder = StringBuilder()

        try {
            while (reader.ready()) {
                line = reader.readLine()

                val styleDataMatcher = styleLinePattern.matcher(line)
                // A '#' line seen here is stored for parseStyles and never starts a cue; '#' lines
                // inside a cue's text block are read by the inner loop as text instead.
                if (styleDataMatcher.find()) {
                    stylesLines.add(styleDataMatcher.group(1))
                    continue
                }
                // 寻找字幕的索引行
                val lineDataMatcher = subtitleIndexPattern.matcher(line)
                if (lineDataMatcher.find()) {
                    // The id is set before the time line is checked.
                    sub.id = lineDataMatcher.group(1).toInt()

                    line = reader.readLine()

                    // 寻找字幕的时间行
                    val subtitleTimeMatcher = timeLinePattern.matcher(line)
                    if (subtitleTimeMatcher.find()) {
                        sub.startTime = subtitleTimeMatcher.group(1)
                        sub.timeIn = parseTime(sub.startTime)

                        sub.endTime = subtitleTimeMatcher.group(2)
                        sub.timeOut = parseTime(sub.endTime)
                    } else {
                        // Without a time line, the index line and the line after it are dropped
                        // and scanning resumes with the next line.
                        continue
                    }

                    // 获取字幕文本（可能占据多行数据）
                    var textLine: String?
                    while ((reader.readLine().also { textLine = it }) != null && !textLine.isNullOrBlank()) {
                        // Text lines are gathered until a blank line or end of input; the blank
                        // line is consumed here, so the outer loop resumes at the next index line.
                        builder.append(textLine)
                        if (keepNewlinesEscape) {
                            // The final "\n" is removed by the trim after reading.
                            builder.append("\n")
                        } else {
                            if (!line!!.endsWith(" ")) {
                                builder.append(" ")
                            }
                        }
                    }

                    sub.text = builder.toString()
                    // The builder is cleared for reuse and a fresh Subtitle is started, so the cue
                    // just added is not altered by the next one.
                    builder.setLength(0)
                    subs.add(sub)
                    sub = Subtitle()
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            reader.close()
        }
        val regionCRegex = "".toRegex()
        subs.forEach {
            it.text?.let { text ->
                val cleaned = if (text.isNotEmpty()) regionCRegex.replace(text, "") else text
                // Trimming chars <= ' ' removes spaces, control characters and the trailing "\n"
                // or space left by the join.
                it.text = cleaned.trim { c -> c <= ' ' }
            }
            // Blank cues stay in the list but get no region.
            if (it.text.isNullOrBlank()) return@forEach

            val matcher = regionPattern.matcher(it.text)
            // e.g. "{region=600,120,60,1000}Hello" gives region Size(600, 120) and text "Hello";
            // DOTALL lets the text span the "\n" kept by keepNewlinesEscape. A malformed region
            // block is still removed from the text, leaving region null.
            if (matcher.find()) {
                it.region = parseRegion(matcher.group(1))
                it.text = matcher.group(2).trim()
            }
        }

        return SubtitleModel(subs, parseStyles(stylesLines))
    }

    /**
     * Parses a time formatted string and returns the time in milliseconds
     * @param time - hours, minutes, seconds and milliseconds
     * @return the time in milliseconds
     * @throws Exception
     */
    @Throws(Exception::class)
    fun parseTime(time: String?): Long {
        // Null and empty input throw rather than returning 0.
        if (time == null) throw NullPointerException("Time should not be null")
        if (time.isEmpty()) throw Exception("incorrect time format...")

        // 预编译的正则表达式
        val matcher = timeFormatPattern.matcher(time)
        // find() searches, so text around the time is allowed.
        if (matcher.find()) {
            // Hours use toShort, so more than 32767 hours throws NumberFormatException; minutes
            // and seconds are two digits and fit a Byte.
            val hh = matcher.group(1).toShort()
            val mm = matcher.group(2)!!.toByte()
            val ss = matcher.group(3)!!.toByte()
            val ms = matcher.group(4).toShort()

            var miliseconds = 0L
            // e.g. "01:02:03,450" gives 3600000 + 120000 + 3000 + 450 = 3723450 ms. Minutes and
            // seconds are not range-checked, so "00:99:00,000" gives 5940000.
            if (hh > 0) miliseconds += hh * 3600000L
            if (mm > 0) miliseconds += mm * 60000L
            if (ss > 0) miliseconds += ss * 1000L
            miliseconds += ms

            return miliseconds
        }

        throw Exception("incorrect time format...")
    }


    /**
     * Takes a line like "attrs=[id=1][font-bold=1]": removing "attrs=" and '[' and then splitting
     * on ']' yields "id=1", "font-bold=1" and a trailing empty piece, which the size check skips.
     * Returns null when no id is given; a value that fails to parse leaves its field null.
     */
    fun parseExtStyle(extStyle: String): ExtSubtitleStyle? {
        var id: String? = null
        var textSize: Float? = null
        var textColor: Int? = null
        var storkColor: Int? = null
        var storkWidth: Double? = null
        var region: Size? = null
        var fontBold: Boolean? = null
        var fontItalic: Boolean? = null
        var fontGravity: String? = null
        val extStyleItems = extStyle.replace("attrs=", "").replace("[", "").split("]")
        extStyleItems.forEach {
            val styleData = it.split(*charArrayOf('='))
            if (styleData.size < 2) return@forEach
            val (styleItem, styleValue) = styleData
            try {
                when (styleItem) {
                    "id" -> {
                        val value = styleValue.trim()
                        id = value
                    }

                    "font-bold" -> {
                        // Only "1" counts as true; any other value sets false rather than leaving
                        // the field null.
                        fontBold = styleValue.trim() == "1"
                    }

                    "font-italics" -> {
                        fontItalic = styleValue.trim() == "1"
                    }

                    "font-gravity" -> {
                        fontGravity = styleValue.trim()
                    }

                    "font-color" -> {
                        val value = styleValue.trim().let {
                            Color.parseColor(it)
                        }
                        textColor = value
                    }

                    "font-size" -> {
                        val value = styleValue.trim().toFloatOrNull() ?: return@forEach
                        textSize = value
                    }

                    "font-stroke" -> {
                        val value = styleValue.trim().split(",")
                        storkColor = Color.parseColor(value.getOrNull(0) ?: return@forEach)
                        // A stroke without a width throws on value[1]; the catch below swallows
                        // it, leaving the colour set and the width null.
                        storkWidth = value[1].toDoubleOrNull() ?: return@forEach
                    }
                    "region" -> {
                        var sizeData = styleValue.trim().split(",")
                        if (sizeData.size != 4) {
                            return@forEach
                        }
                        // As in parseStyles, only the first two of the four numbers become the
                        // size.
                        region = Size(sizeData[0].toIntOrNull() ?: return@forEach, sizeData[1].toIntOrNull() ?: return@forEach)
                    }
                    else -> {
                        // 不解析
                    }
                }
            } catch (e: Throwable) {
            }
        }
        if (id != null) {
            return ExtSubtitleStyle(
                id!!,
                textSize,
                textColor,
                storkColor,
                storkWidth,
                region,
                fontBold,
                fontItalic,
                fontGravity
            )
        } else {
            return null
        }

    }


    /**
     * The string is turned into UTF-8 bytes so it can be read line by line; readLine accepts \n,
     * \r or \r\n line endings.
     */
    fun createReader(source: String): BufferedReader {
        val byteArray = source.toByteArray(utf8Charset)
        val inputStream: InputStream = ByteArrayInputStream(byteArray)
        return BufferedReader(InputStreamReader(inputStream))
    }
}
