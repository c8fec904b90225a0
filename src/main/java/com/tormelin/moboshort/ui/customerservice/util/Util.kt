/*
 * Turns chat text into styled text whose HTML links are replaced with `CustomLinkSpan`s,
 * optionally tinted, and puts it into a `TextView`. `buildLinkText` does the conversion, and
 * `setLinkText` calls it and then chooses a movement method: the stock `LinkMovementMethod` when
 * no listener is given, otherwise `CustomLinkMovementMethod` wrapping the listener.
 */
package com.tormelin.moboshort.ui.customerservice.util

import android.content.Context
import android.os.Build
import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.URLSpan
import android.widget.TextView

object Util{
     fun buildLinkText(context: Context, text: String,linkForegroundColorInt:Int): SpannableStringBuilder? {
         //替换所有的换行符
        val htmlText = text.replace("\n", "<br>").replace("\\r\\n", "<br>").replace("\\n", "<br>")
        val spanned = Html.fromHtml(htmlText)
        val spannableStringBuilder = SpannableStringBuilder(spanned)
        // Offsets are read from the unchanged `spanned` while only the builder is edited, so
        // `start` and `end` stay correct through the loop.
        val urls = spanned.getSpans(0, spanned.length, URLSpan::class.java)
        if (!urls.isNullOrEmpty()) {
            for (url in urls) {
                val start = spanned.getSpanStart(url)
                val end = spanned.getSpanEnd(url)
                val newUrl = CustomLinkSpan(context, url.url, start, end)
                // Removing the `URLSpan` leaves `CustomLinkSpan` as the only clickable span on
                // that range.
                spannableStringBuilder.removeSpan(url)
                spannableStringBuilder.setSpan(newUrl, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                // 0 means keep the default link colour, so a fully transparent black colour cannot
                // be requested.
                if (linkForegroundColorInt!=0){
                    spannableStringBuilder.setSpan(
                        ForegroundColorSpan(linkForegroundColorInt),
                        start,
                        end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
        }
        return spannableStringBuilder
    }


    fun setLinkText(textView: TextView,content:String,linkForegroundColorInt:Int,needClick:Boolean,linkClickListener: CustomLinkListener?){
        // Blank content leaves whatever text the `TextView` already shows.
        if (content.isBlank()){
            return
        }
        val text=buildLinkText(textView.context,content,linkForegroundColorInt)
        textView.text=text
        // When `needClick` is false, no movement method is set, so links do not respond to taps.
        if(needClick){
            if(linkClickListener==null){
                textView.movementMethod = LinkMovementMethod.getInstance()
                // Setting a movement method makes the `TextView` focusable and clickable. These
                // lines undo that so touches outside a link reach the parent view.
                // `setFocusable(int)` requires API 26, and 0 means not focusable.
                if (Build.VERSION.SDK_INT >= 26) {
                    textView.setFocusable(0)
                }
                textView.isClickable = false
                textView.isLongClickable = false
            }else{
                // The custom movement method routes link taps to `linkClickListener` in place of
                // the default handling.
                val linkMovementMethod=CustomLinkMovementMethod(linkClickListener)
                textView.movementMethod = linkMovementMethod
                if (Build.VERSION.SDK_INT >= 26) {
                    textView.setFocusable(0)
                }
                textView.isClickable = false
                textView.isLongClickable = false
            }
        }
    }
}
