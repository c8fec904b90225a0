/*
 * Stand-in for the Tencent VOD player's listener (com.tencent.rtmp), which is not served in a
 * usable form: TXVodPlayer reports its play events (with a Bundle of values) and network status
 * here, on the main thread.
 */
package com.tencent.rtmp;

import android.os.Bundle;

public interface ITXVodPlayListener {
    void onPlayEvent(TXVodPlayer player, int event, Bundle param);

    void onNetStatus(TXVodPlayer player, Bundle status);
}
