package com.vungle.ads.internal.ui;

import android.webkit.WebViewRenderProcessClient;

public final class Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww_2 {
    public static WebViewRenderProcessClient Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww(Object o) {
        return (WebViewRenderProcessClient) o;
    }
}
