/*
 * Styles text that an HTML string wraps in <fontc> tags, using the tag's attributes: clickable
 * with an integer id, color, size in sp, underline and strikethrough. As an Html.TagHandler it
 * gets handleTag calls for tags that Html does not recognise. On an opening fontc tag it reads
 * attributes by reflection from the XMLReader and pushes the current output length, with a copy of
 * the attributes, onto a stack. The matching closing tag pops that entry and spans the text
 * between the two offsets. Nested tags each keep their own range, while the shared map and offset
 * fields hold only the entry being applied.
 */
package com.tormelin.moboshort.ui.web

import android.graphics.Color
import android.text.Editable
import android.text.Html
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.text.style.UnderlineSpan
import android.util.TypedValue
import android.view.View
import com.tormelin.moboshort.core.CDApplication
import com.tormelin.moboshort.core.util.DisplayUtil
import org.xml.sax.XMLReader

/**
 * 自定义Html.TagHandler解析Html标签：<fontc></fontc>
 */
class HtmlFontCTagHandler : Html.TagHandler {


    // 点击事件监听
    private var spanClickListener: OnSpanClickListener? = null

    // 属性集合
    private val attributes = HashMap<String, String?>()

    /**
     * Range of the span being applied: the start comes from the popped stack entry, the end from
     * the output length at the closing tag.
     */
    private var startOffset = 0
    private var endOffset = 0

    // 未闭合标签的起始位置及属性
    private val openTags = ArrayDeque<Pair<Int, HashMap<String, String?>>>()

    /**
     * Without a listener, clickable spans are still added but clicks do nothing.
     */
    constructor()

    constructor(spanClickListener: OnSpanClickListener?) {
        this.spanClickListener = spanClickListener
    }

    /**
     * 解析标签的属性
     * @param xmlReader
     */
    private fun parseAttributes(xmlReader: XMLReader) {
        // Reads the parser's private theNewElement.theAtts fields. Its data array holds five
        // strings per attribute, with the name at offset 1 and the value at offset 4, so attribute
        // 2 is read from data[11] and data[14]. Any failure leaves the map as it was.
        try {
            val theNewElementField = xmlReader.javaClass.getDeclaredField("theNewElement")
            theNewElementField.setAccessible(true)
            val theNewElement: Any? = theNewElementField.get(xmlReader)
            val theAttsField = theNewElement!!.javaClass.getDeclaredField("theAtts")
            theAttsField.setAccessible(true)
            val theAtts: Any? = theAttsField.get(theNewElement)
            val dataField = theAtts!!.javaClass.getDeclaredField("data")
            dataField.setAccessible(true)

            val data: Array<String> = dataField.get(theAtts) as Array<String>
            val lengthField = theAtts.javaClass.getDeclaredField("length")
            lengthField.setAccessible(true)

            val len: Int = lengthField.get(theAtts) as Int

            for (i in 0..<len) {
                attributes[data[i * 5 + 1]] = data[i * 5 + 4]
            }
        } catch (e: Exception) {

        }
    }

    /**
     * 给输出文本加上一系列的样式
     */
    private fun applySpans(output: Editable?) {
        // Each style has its own try, so a bad value such as size "abc" skips only that span.
        // Every span is exclusive at both ends, so text inserted at the edges does not take on the
        // style.
        try {
            val clickable = attributes["clickable"]
            val id = attributes["id"]
            val color = attributes["color"]
            val size = attributes["size"]
            val underline = attributes["underline"]
            val strikethrough = attributes["strikethrough"]
            // Only the literal true, in any case, turns underline or strikethrough on; a missing
            // or different value leaves them off.
            val toUnderline = underline?.equals("true", ignoreCase = true) ?: false
            val toStrikethrough = strikethrough?.equals("true", ignoreCase = true) ?: false
            // Any non-blank clickable value, even "false", makes the range clickable.
            if (!clickable.isNullOrBlank()) {
                // 添加响应onclick属性的代码
                try {
                    output?.setSpan(
                        object : ClickableSpan() {
                            override fun onClick(widget: View) {
                                try {
                                    // A missing or blank id gives 0. A non-numeric id throws
                                    // inside onClick and is swallowed, so the listener is not
                                    // called.
                                    spanClickListener?.onSpanClick(widget, id?.takeIf { !it.isNullOrBlank() }?.toInt() ?: 0)
                                } catch (e: Exception) {

                                }
                            }
                        },
                        startOffset,
                        endOffset,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }


            }
            if (!color.isNullOrBlank()) {
                // 添加响应 color 属性的代码
                try {
                    output?.setSpan(
                        ForegroundColorSpan(Color.parseColor(color)),
                        startOffset,
                        endOffset,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            if (!size.isNullOrBlank()) {
                // 添加响应 size 属性的代码
                try {
                    // size is read as sp and converted to pixels with the application context; the
                    // false argument tells AbsoluteSizeSpan the value is already in pixels.
                    output?.setSpan(
                        AbsoluteSizeSpan(
                            DisplayUtil.toPixels(
                                CDApplication.appContext,
                                TypedValue.COMPLEX_UNIT_SP,
                                size.toFloat()
                            ).toInt(),
                            false
                        ),
                        startOffset,
                        endOffset,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            if (toUnderline) {
                // 添加响应underline属性的代码
                try {
                    output?.setSpan(
                        UnderlineSpan(),
                        startOffset,
                        endOffset,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            if (toStrikethrough) {
                // 添加响应strikethrough属性的代码
                try {
                    output?.setSpan(
                        StrikethroughSpan(),
                        startOffset,
                        endOffset,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {

        }
    }

    override fun handleTag(opening: Boolean, tag: String?, output: Editable?, xmlReader: XMLReader?) {
        if (tag == null || output == null || xmlReader == null) {
            return
        }
        // Clearing first keeps attributes of an earlier fontc from carrying over, since
        // parseAttributes only adds keys.
        if (opening && tag.equals("fontc", ignoreCase = true)) {
            attributes.clear()
        }
        //解析标签属性
        parseAttributes(xmlReader)
        // parseAttributes runs for every tag, including closing and non-fontc tags. The opening
        // branch therefore snapshots the map, and the closing branch restores that snapshot before
        // applying spans.
        if (tag.equals("fontc", ignoreCase = true)) {
            if (opening) {//开始标签，处理开始标签
                // For "a<fontc color='#f00'>bc</fontc>", the opening tag pushes offset 1 and the
                // closing tag sees length 3, so the color covers "bc".
                startOffset = output.length
                openTags.addLast(startOffset to HashMap(attributes))
            } else {//结束标签处理结束标签
                endOffset = output.length
                // An unmatched closing tag finds the stack empty and falls back to the current
                // startOffset and map.
                openTags.removeLastOrNull()?.let { (start, attrs) ->
                    startOffset = start
                    attributes.clear()
                    attributes.putAll(attrs)
                }
                applySpans(output)
            }
        }
    }


}
