/*
 * Turns a WebView resource request into a cache lookup. Unless the cache mode is DEFAULT, it
 * derives a file extension and MIME type from the URL and packs the URL, headers, user agent and
 * modes into a CacheRequest. That request runs through an interceptor chain, and the result is
 * adapted back to a WebResourceResponse. The interceptor lists live in a lazily created holder
 * shared by all calls. FORCE mode uses the base interceptors plus two forced-cache ones; any other
 * mode uses the base interceptors plus a default one. destroy tears these lists down and drops the
 * holder, config and context.
 */
package com.tormelin.component.webviewcache.internal;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.tormelin.component.webviewcache.CDWebResourceResponse;
import com.tormelin.component.webviewcache.CacheRequest;
import com.tormelin.component.webviewcache.Destroyable;
import com.tormelin.component.webviewcache.WebResourceInterceptor;
import com.tormelin.component.webviewcache.WebResourceInterceptorChain;
import com.tormelin.component.webviewcache.config.CacheConfig;
import com.tormelin.component.webviewcache.config.CacheMode;

import java.util.ArrayList;

public final class WebResourceCacheHandler implements Destroyable
{
    /**
     * This is read on every request. DEFAULT disables interception and FORCE selects the forced
     * interceptor list.
     */
    public CacheMode cacheMode;
    /**
     * This is optional and read only when the holder is first created. A null value then means a
     * default config built from the context is used.
     */
    public CacheConfig cacheConfig;
    public InterceptorHolder interceptorHolder;
    public Context context;

    public WebResourceCacheHandler(Context context) {
        this.context = context;
    }

    public final WebResourceResponse interceptRequest(WebResourceRequest webResourceRequest, int webViewRawCacheMode, String userAgentString) {

        // When the mode is DEFAULT, the method returns null without parsing the URL or creating
        // the holder.
        if (cacheMode == CacheMode.DEFAULT) {
            return null;
        }
        String url = webResourceRequest.getUrl().toString();
        // 根据url解析出后缀名，MimeType
        String temp = url; {
            if (!TextUtils.isEmpty(temp)) {
                temp = temp.toLowerCase();

                int i = temp.lastIndexOf('#');
                // The cut happens only when the marker is past index 0, so a string that starts
                // with # keeps it. The same holds for ? below.
                if (i > 0) {
                    temp = temp.substring(0, i);
                }

                int i2 = temp.lastIndexOf('?');
                if (i2 > 0) {
                    temp = temp.substring(0, i2);
                }

                i = temp.lastIndexOf('/');
                if (i >= 0) {
                    temp = temp.substring(i + 1);
                }

                if (!temp.isEmpty()) {
                    i = temp.lastIndexOf('.');
                    if (i >= 0) {
                        temp = temp.substring(i + 1);
                    } else {
                        temp = "";
                    }
                } else {
                    temp = "";
                }
            } else {
                temp = "";
            }
        }
        // MimeTypeMap returns null for an extension it does not know, including the empty one, so
        // the request may carry a null MIME type.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(temp);

        // 拦截资源请求
        CacheRequest cacheRequest = new CacheRequest();
        cacheRequest.setUrl(url);
        cacheRequest.setMimeType(mimeType);
        cacheRequest.setCacheMode(cacheMode);
        cacheRequest.setUserAgent(userAgentString);
        cacheRequest.setWebViewRawCacheMode(webViewRawCacheMode);
        cacheRequest.setHeaders(webResourceRequest.getRequestHeaders());

        InterceptorHolder holder = getInterceptorHolder();
        // Only FORCE picks the forced list. Any other mode that reaches this point uses the
        // default list.
        boolean force = cacheRequest.getCacheMode() == CacheMode.FORCE;
        Context holderContext = holder.context;
        CacheConfig holderConfig = holder.cacheConfig;
        ArrayList interceptors;
        // Locking the holder keeps two requests from each building a list, and stops destroy from
        // clearing the lists while they are being built or copied.
        synchronized (holder) {
        if (force) {
            // built lazily: base interceptors followed by the forced-cache ones
            if (holder.forcedInterceptors == null) {
                ArrayList baseInterceptors = holder.baseInterceptors;
                int capacity = (baseInterceptors != null ? baseInterceptors.size() : 0) + 3;
                ArrayList list = new ArrayList<>(capacity);
                if (holder.baseInterceptors != null && !holder.baseInterceptors.isEmpty()) {
                    list.addAll(holder.baseInterceptors);
                }
                // Base interceptors come first, then the forced config interceptor, then the
                // forced cache interceptor. The chain receives them in this order.
                list.add(new ForcedConfigInterceptor(holderConfig));
                list.add(new ForcedCacheInterceptor(holderContext, holderConfig));
                holder.forcedInterceptors = list;
            }
            // Each request gets its own copy, so the chain iterates a list that destroy or another
            // thread cannot change underneath it.
            interceptors = new ArrayList<>(holder.forcedInterceptors);
        } else {
            // built lazily: base interceptors followed by the default one
            if (holder.defaultInterceptors == null) {
                ArrayList baseInterceptors = holder.baseInterceptors;
                int size = baseInterceptors != null ? baseInterceptors.size() : 0;
                ArrayList list = new ArrayList<>(size + 1);
                if (holder.baseInterceptors != null && !holder.baseInterceptors.isEmpty()) {
                    list.addAll(holder.baseInterceptors);
                }
                list.add(new DefaultInterceptor(holderContext));
                holder.defaultInterceptors = list;
            }
            interceptors = new ArrayList<>(holder.defaultInterceptors);
        }
        }
        CDWebResourceResponse response = new WebResourceInterceptorChain(interceptors).process(cacheRequest);
        // The MIME type stored on the request is what the adapter receives alongside the chain's
        // response.
        return ResponseAdapter.toWebResourceResponse(response, cacheRequest.getMimeType());
    }

    /**
     * Synchronizing on the handler means only one holder is created. Later changes to cacheConfig
     * do not reach an existing holder.
     */
    public final synchronized InterceptorHolder getInterceptorHolder() {
        if (interceptorHolder == null) {
            interceptorHolder = new InterceptorHolder(context, cacheConfig == null ? new CacheConfig.Builder(context).build() : cacheConfig);
        }

        return interceptorHolder;
    }

    @Override
    public final void destroy() {
        // Interceptors that implement Destroyable are destroyed through the default and forced
        // lists, which also hold the base interceptors once built. The base list itself is only
        // cleared.
        if (interceptorHolder != null) { // interceptors destroy
            synchronized (interceptorHolder) {
                ArrayList defaultInterceptors = interceptorHolder.defaultInterceptors;
                if (defaultInterceptors != null && !defaultInterceptors.isEmpty()) {
                    for (Object item : defaultInterceptors) {
                        WebResourceInterceptor webResourceInterceptor = (WebResourceInterceptor) item;
                        if (webResourceInterceptor instanceof Destroyable) {
                            ((Destroyable) webResourceInterceptor).destroy();
                        }
                    }
                    defaultInterceptors.clear();
                }
                ArrayList forcedInterceptors = interceptorHolder.forcedInterceptors;
                if (forcedInterceptors != null && !forcedInterceptors.isEmpty()) {
                    for (Object item : forcedInterceptors) {
                        WebResourceInterceptor interceptor = (WebResourceInterceptor) item;
                        if (interceptor instanceof Destroyable) {
                            ((Destroyable) interceptor).destroy();
                        }
                    }
                    forcedInterceptors.clear();
                }
                ArrayList baseInterceptors = interceptorHolder.baseInterceptors;
                if (baseInterceptors != null) {
                    baseInterceptors.clear();
                }
            }
        }
        // help gc
        cacheConfig = null;
        // With the holder gone, a later getInterceptorHolder call would create a new one.
        interceptorHolder = null;
        context = null;
    }
}
