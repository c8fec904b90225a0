/*
 * Holds a static noOp method whose body does nothing when called.
 */
package com.tormelin.moboshort.core.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.style.ReplacementSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tormelin.moboshort.core.CDApplication;

/**
 * Draws a run of text at an optional fixed size, centering its glyphs on the middle of the whole
 * line instead of leaving them on the shared baseline. Both getSize and draw build their paint
 * through createTextPaint, so the measured width and the drawn text use the same size.
 */
public class VerticalAlignAbsoluteSizeTextSpan extends ReplacementSpan {
    /**
     * Size in sp; -1 keeps the size of the paint passed in.
     */
    public int textSizeSp = -1;

    public final TextPaint createTextPaint(Paint paint) {
        TextPaint textPaint = new TextPaint(paint);
        if (textSizeSp != -1) {
            textPaint.setTextSize(DisplayUtil.INSTANCE.spToPx(CDApplication.appContext, textSizeSp));
        }
        return textPaint;
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
        try {
            final TextPaint textPaint = createTextPaint(paint);
            final Paint.FontMetricsInt metricsInt = textPaint.getFontMetricsInt();
            // Example: baseline 100, ascent -40, descent 10 give a span middle of 85; line top 60
            // and bottom 120 give 90; so transY is 100 - 85 + 90 = 105.
            final int transY = y
                    - (y + y + metricsInt.ascent + metricsInt.descent) / 2 //DescentInt + AcentInt 计算出当前span的中线
                    + (top + bottom) / 2; //计算出整行的中线
            canvas.drawText(text, start, end, x, transY, textPaint);
        } catch (Exception ignore) {
        }

    }

    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, @Nullable Paint.FontMetricsInt fm) {
        final TextPaint textPaint = createTextPaint(paint);
        return (int) textPaint.measureText(text, start, end);
    }
}
