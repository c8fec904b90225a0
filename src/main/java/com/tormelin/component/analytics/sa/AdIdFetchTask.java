/*
 * A background job that requests the advertising ID only when none is cached and ignores any
 * failure of that request.
 */
package com.tormelin.component.analytics.sa;

import android.text.TextUtils;

import com.tormelin.component.core.CDComponent;

/**
 * 若尚未获得 Google Advertising ID 则在后台请求，然后更新神策公共属性。
 */
public final class AdIdFetchTask implements Runnable {

    public final SensorsDataModuleServiceImpl owner;

    public AdIdFetchTask(SensorsDataModuleServiceImpl owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        CDComponent cdApp = CDComponent.getInstance();
        if (TextUtils.isEmpty(cdApp.getGoogleAdId())) {
            try {
                cdApp.requestGoogleAdId();
            } catch (Exception e) {
                // ignore
            }
        }
        // Runs whether or not the request succeeded, so super properties are registered with
        // whatever ID state exists.
        owner.registerCommonProperties();
    }
}
