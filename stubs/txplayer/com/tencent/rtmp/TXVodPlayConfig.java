/*
 * Stand-in for the Tencent VOD player's TXVodPlayConfig (com.tencent.rtmp, not served in a usable
 * form): the HTTP headers that TXVodPlayer sends with its requests for the media URL.
 */
package com.tencent.rtmp;

import java.util.Map;

public class TXVodPlayConfig {
    private Map<String, String> headers;

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }
}
