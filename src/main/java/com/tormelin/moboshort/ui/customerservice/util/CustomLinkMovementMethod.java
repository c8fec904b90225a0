/*
 * Handles touches on a text view's links so a CustomLinkListener can take a tapped link before the
 * span's own click runs. On touch down it selects the span under the finger; on touch up it asks
 * the listener with that link's URL and, unless the listener returns true, calls the span's
 * onClick. A touch on no link clears the selection and returns false.
 */
package com.tormelin.moboshort.ui.customerservice.util;

import android.os.Build;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.textclassifier.TextLinks;
import android.widget.TextView;

public class CustomLinkMovementMethod extends LinkMovementMethod {

    public CustomLinkListener listener;

    public CustomLinkMovementMethod(CustomLinkListener listener) {
        this.listener = listener;
    }

    /**
     * Only URLSpan links reach the listener here; for any other span type this returns false
     * without calling it.
     */
    public final boolean dispatchLinkClick(TextView widget, ClickableSpan click) {
        if (click instanceof URLSpan) {
            String url = ((URLSpan) click).getURL();
            if (listener != null && listener.onLinkClick(widget, url)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Turns the touch point into layout coordinates by removing padding and adding scroll,
            // then finds the character offset under it.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);

            if (links.length != 0) {
                // With overlapping spans only the first one returned is used.
                ClickableSpan click = links[0];
                // A CustomLinkSpan the listener declines falls through to the generic path below,
                // where its onClick runs and calls the span's own listener, if set.
                if (click instanceof CustomLinkSpan) {
                    if (action == MotionEvent.ACTION_UP) {
                        if (listener != null && listener.onLinkClick(widget, ((CustomLinkSpan) click).getUrl())) {
                            return true;
                        }
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    if (action == MotionEvent.ACTION_UP) {
                        // Smart-text links hand the listener their first entity type, and their
                        // onClick runs if it declines; both outcomes return at once.
                        if (click instanceof TextLinks.TextLinkSpan) {
                            TextLinks.TextLinkSpan str = (TextLinks.TextLinkSpan) click;
                            if (listener != null && listener.onLinkClick(widget, str.getTextLink().getEntity(0))) {
                                return true;
                            }
                            click.onClick(widget);
                            return true;
                        }
                        if (dispatchLinkClick(widget, click)) {
                            return true;
                        }
                        click.onClick(widget);
                    }

                } else {
                    if (action == MotionEvent.ACTION_UP) {
                        if (dispatchLinkClick(widget, click)) {
                            return true;
                        }
                        click.onClick(widget);
                    }
                }

                // Marks the pressed link as the buffer's selection.
                if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]));
                }
                return true;
            }
            // Reached on up or down with no link under the touch.
            Selection.removeSelection(buffer);
        }
        return false;
    }


}
