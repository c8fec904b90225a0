/*
 * Stand-in for the Tencent VOD player's render view (com.tencent.rtmp.ui.TXCloudVideoView, not
 * served in a usable form). The stand-in player decodes no video, so this is a plain black frame
 * that the project's code adds its overlays (subtitles) to.
 */
package com.tencent.rtmp.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TXCloudVideoView extends FrameLayout {
    public TXCloudVideoView(Context context) {
        this(context, null);
    }

    public TXCloudVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    /** Releases the render surface; the stand-in holds none. */
    public void onDestroy() {
    }
}
