/*
 * A background job for the install event: it asks for the advertising ID only when none is cached,
 * refreshes the owner's super properties, then sends the install event with the common properties
 * plus the ID under "$gaid".
 */
package com.tormelin.component.analytics.sa;

import android.text.TextUtils;

import com.tormelin.component.core.CDComponent;

import org.json.JSONObject;

/**
 * 安装上报：获取 GAID、注册公共属性、上报安装事件。
 */
public final class InstallReportTask implements Runnable {

    public final SensorsDataModuleServiceImpl owner;

    public InstallReportTask(SensorsDataModuleServiceImpl owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        try {
            CDComponent cdApp = CDComponent.getInstance();
            String adId = cdApp.getGoogleAdId();
            if (TextUtils.isEmpty(adId)) {
                adId = cdApp.requestGoogleAdId();
            }
            owner.registerCommonProperties();
            JSONObject json = SensorsDataModuleServiceImpl.buildCommonProperties();
            json.put("$gaid", adId);
            // Needed before trackAppInstall because the SDK field may still be null. Any
            // exception, including one from the ID request, skips the report and is only printed.
            owner.ensureSdk();
            owner.sensorsDataApi.trackAppInstall(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
