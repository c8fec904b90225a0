package com.vungle.ads.internal.ui;

import android.webkit.WebViewRenderProcessClient;

public final class WebViewRenderProcessClientCast {
    public static WebViewRenderProcessClient cast(Object o) {
        return (WebViewRenderProcessClient) o;
    }
}
