/*
 * Stand-in part of the Tencent VOD player (com.tencent.rtmp, not served in a usable form): one
 * stream variant of a multi-bitrate (HLS) source, as TXVodPlayer.getSupportedBitrates lists it.
 */
package com.tencent.rtmp;

public class TXBitrateItem {
    /** Position in getSupportedBitrates, the value setBitrateIndex takes. */
    public int index;
    public int width;
    public int height;
    /** In kbit/s. */
    public int bitrate;
}
