package com.tormelin.moboshort.ui.customerservice.util;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

/**
 * Clickable text span that holds a URL and, when tapped, passes it to its own optional listener
 * and then reports the click to Sensors Data auto-tracking. It draws in the paint's link color,
 * underlined unless underline is set false.
 */
public class CustomLinkSpan extends ClickableSpan
{

    public boolean underline = true;
    public int start = 0;
    public int end = 0;
    /**
     * Not set by the constructor, so until it is assigned onClick only does the tracking.
     */
    public CustomLinkListener listener;
    public String url;
    public Context context;

    public CustomLinkSpan(Context context, String url, int start, int end) {
        this.context=context;
        this.url = url;
        this.start=start;
        this.end=end;
    }

    public String getUrl(){
        return url;
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(@NonNull View widget) {
        if (listener != null) {
            listener.onLinkClick(widget, url);
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(widget);
    }



    @Override
    public void updateDrawState(@NonNull TextPaint ds)
    {
        ds.setColor(ds.linkColor);

        ds.setUnderlineText(underline);
    }
}
