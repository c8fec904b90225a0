/*
 * Implements the analytics module service over the SensorsDataAPI SDK. initSensorsData configures
 * and starts the SDK from the serverUrl, enableLog and autoTrackEventType fields, so those setters
 * only matter when called before it. Most report methods end in one of the two reportEvent
 * overloads, and these methods call ensureSdk to fetch the shared instance lazily. Common
 * properties from buildCommonProperties are registered as super properties at init and again by
 * both background tasks. Failures are printed or swallowed, never thrown to callers.
 */
package com.tormelin.component.analytics.sa;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import com.tormelin.component.core.CDComponent;
import com.tormelin.component.router.biz.ISensorsDataModuleService;
import com.didi.drouter.annotation.Service;
import com.sensorsdata.analytics.android.sdk.SAConfigOptions;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as the implementation of ISensorsDataModuleService through the router's Service
 * annotation, so callers obtain it from the router.
 */
@Service(cache = 2, function = ISensorsDataModuleService.class)
public class SensorsDataModuleServiceImpl implements ISensorsDataModuleService {

    /**
     * Null until initSensorsData or ensureSdk sets it. The methods that use it call ensureSdk
     * first, except setIgnoreAutoTrackFragments, which checks for null itself.
     */
    public SensorsDataAPI sensorsDataApi;

    public boolean enableLog = false;
    /**
     * Default collection endpoint. initSensorsData restores it if setServerUrl left the field null
     * or empty, then appends a remark parameter.
     */
    public String serverUrl = "https://log.analytics.example/api/projectevent?project=event_log";
    /**
     * Passed unchanged to setAutoTrackEventType at init; later changes through the setter do not
     * reach an SDK that is already running.
     */
    public int autoTrackEventType = 11;

    /**
     * Builds a new JSON object of app, channel, language and user fields on every call. Device
     * language comes from the system configuration's first locale on API 24 and up, or the legacy
     * locale field on older versions, and falls back to the JVM default locale if reading fails.
     * An exception stops the filling, but the partly filled object is still returned, never null.
     */
    public static JSONObject buildCommonProperties() {
        JSONObject json = new JSONObject();
        try {
            CDComponent cdApp = CDComponent.getInstance();
            json.put("corever", cdApp.getCoreVersion());
            json.put("app_lang_id", cdApp.getLangId());

            Locale deviceLang;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    deviceLang = Resources.getSystem().getConfiguration().getLocales().get(0);
                } else {
                    //noinspection deprecation
                    deviceLang = Resources.getSystem().getConfiguration().locale;
                }
            } catch (Exception e) {
                deviceLang = Locale.getDefault();
            }
            json.put("device_lang", deviceLang.toString());
            json.put("app_channel", cdApp.getChannel());
            json.put("product_id", cdApp.getProductId());
            json.put("app_id", cdApp.getAppId());
            json.put("server_protocol_version", cdApp.getServerProtocolVersion());

            String userId = cdApp.getUserId();
            // login_id is added only for a user id that is non-null, not blank and not "0", so a
            // logged-out user sends no such key.
            if (null != userId && !userId.isBlank() && !userId.equals("0")) {
                json.put("login_id", userId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 确保 SDK 实例已初始化（懒加载）。
     */
    public final void ensureSdk() {
        try {
            // If sharedInstance throws, the field stays null and the error is only printed. Later
            // SDK calls in the callers then fail inside their own catch blocks.
            if (sensorsDataApi == null) {
                sensorsDataApi = SensorsDataAPI.sharedInstance();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recomputes the common properties on each call so that later events carry current values such
     * as login_id.
     */
    public final void registerCommonProperties() {
        ensureSdk();
        try {
            JSONObject superProperties = buildCommonProperties();
            sensorsDataApi.registerSuperProperties(superProperties);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void ensureProperties() {
        // Starts a new named thread on each call, so the advertising ID lookup never blocks the
        // caller; the properties are re-registered when it finishes.
        new Thread(new AdIdFetchTask(this), "CDComponent-AnalyticsSA-ensureProperties").start();
    }

    @Override
    public String getAnonymousId() {
        ensureSdk();
        try {
            return sensorsDataApi.getAnonymousId();
        } catch (Throwable e) {
            // Returns an empty string instead of propagating any Throwable, including one caused
            // by a null SDK field.
            return "";
        }
    }

    @Override
    public void initSensorsData(Context context) {
        try {
            // 准备服务地址，并在结尾追加 remark 参数
            if (TextUtils.isEmpty(serverUrl)) {
                serverUrl = "https://log.analytics.example/api/projectevent?project=event_log";
            }
            // enableLog picks the remark: true appends "&remark=beta" and false appends
            // "&remark=online". The ampersand relies on the base URL already having a query part,
            // as the default does.
            String fullUrl = serverUrl + (enableLog ? "&remark=beta" : "&remark=online");

            SAConfigOptions configOptions = new SAConfigOptions(fullUrl);
            configOptions.setAutoTrackEventType(autoTrackEventType)
                    .enableJavaScriptBridge(true)
                    .enableLog(enableLog);
            // The SDK is started before sharedInstance is read, so the field holds the configured
            // instance that the following steps use.
            SensorsDataAPI.startWithConfigOptions(context, configOptions);

            sensorsDataApi = SensorsDataAPI.sharedInstance();

            // 开启 Fragment 页面浏览的自动采集
            sensorsDataApi.trackFragmentAppViewScreen();

            // 忽略指定 Fragment 的自动采集
            if (null != ignoredFragments && ignoredFragments.size() > 0) {
                // Applies a list saved by an earlier setIgnoreAutoTrackFragments call, made when
                // the SDK may not have existed yet.
                sensorsDataApi.ignoreAutoTrackFragments(ignoredFragments);
            }

            // An exception at any step here or above skips the remaining steps, including the
            // dynamic provider, and is only printed.
            registerCommonProperties();

            // 动态超级属性
            sensorsDataApi.registerDynamicSuperProperties(new DynamicSuperPropertiesProvider());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void reportAppClientBiz(String bizType, String bizMsg, String bizContent, String bizReferer, String bizInPageOperation, HashMap<String, Object> extendProperties) {
        // Events without a type are dropped. Null text fields become empty strings, so every event
        // carries all five base keys.
        if (TextUtils.isEmpty(bizType)) return;
        ensureSdk();

        if (bizMsg == null) {
            bizMsg = "";
        }

        if (bizContent == null) {
            bizContent = "";
        }

        if (bizReferer == null) {
            bizReferer = "";
        }

        if (bizInPageOperation == null) {
            bizInPageOperation = "";
        }

        Map<String, Object> properties = new HashMap<>();
        properties.put("bizType", bizType);
        properties.put("bizMsg", bizMsg);
        properties.put("bizContent", bizContent);
        properties.put("bizReferer", bizReferer);
        properties.put("bizInPageOperation", bizInPageOperation);

        // 扩展属性的键统一加上 biz 前缀
        if (null != extendProperties && extendProperties.size() > 0) {
            // Extension keys get a "biz" prefix unless they already start with it: "Id" becomes
            // "bizId" and "bizId" stays. A key such as "Msg" becomes "bizMsg" and overwrites that
            // base value, because extensions are put after the base keys.
            for (Map.Entry<String, Object> entry : extendProperties.entrySet()) {
                String key = entry.getKey();
                if (!key.startsWith("biz")) {
                    key = "biz" + key;
                }
                properties.put(key, entry.getValue());
            }
        }

        reportEvent("CdAppClientBiz", properties);
    }

    @Override
    public void reportCDClick(String cdClickPath) {
        if (TextUtils.isEmpty(cdClickPath)) return;
        ensureSdk();

        try {
            Map<String, Object> properties = new HashMap<>();
            properties.put("CDClickPath", cdClickPath);
            reportEvent("CDClick", properties);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void reportCDClickPosition(long positionId) {
        try {
            JSONObject json = new JSONObject();
            json.put("position", positionId);
            // Wraps the id as JSON, so 42 becomes {"position":42}, and sends it as the click path;
            // the path is therefore never empty.
            reportCDClick(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void reportCDExposure(String cdExposureValue, ArrayList<String> cdExposureValueList) {
        if (TextUtils.isEmpty(cdExposureValue)) return;
        ensureSdk();
        try {
            Map<String, Object> properties = new HashMap<>();
            properties.put("CDExposureValue", cdExposureValue);
            // A null or empty list leaves out the CDExposureValueList key; otherwise the list is
            // copied into a JSONArray.
            if (null != cdExposureValueList && cdExposureValueList.size() > 0) {
                JSONArray firstCdExposureValueList = new JSONArray();
                for (String path : cdExposureValueList) {
                    firstCdExposureValueList.put(path);
                }
                properties.put("CDExposureValueList", firstCdExposureValueList);
            }
            reportEvent("CDExposure", properties);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void reportCDExposure(long positionId, ArrayList<String> cdExposureValueList) {
        try {
            JSONObject json = new JSONObject();
            json.put("position", positionId);
            reportCDExposure(json.toString(), cdExposureValueList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void reportCDTiming(long positionId, int opType, long serialId, HashMap<String, Object> extendProperties) {
        ensureSdk();
        try {
            JSONObject firstCDTiming = new JSONObject();
            firstCDTiming.put("position", positionId);
            firstCDTiming.put("type", opType);
            firstCDTiming.put("serial", serialId);

            if (null != extendProperties
                    && extendProperties.size() > 0) {
                for (Map.Entry<String, Object> kv : extendProperties.entrySet()) {
                    // Extension entries go into the same object as position, type and serial, so
                    // keys with those names replace them. The whole object is then sent as a
                    // single string property.
                    firstCDTiming.put(kv.getKey(), kv.getValue());
                }
            }

            Map<String, Object> firstProperties = new HashMap<>();
            firstProperties.put("CDTiming", firstCDTiming.toString());
            reportEvent("CDTiming", firstProperties);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void reportEvent(String eventName, JSONObject attrs) {
        if (TextUtils.isEmpty(eventName)) return;
        ensureSdk();
        try {
            // A null or empty attribute object uses the one-argument track, so no empty property
            // set is sent.
            if (null == attrs || attrs.length() == 0) {
                sensorsDataApi.track(eventName);
            } else {
                sensorsDataApi.track(eventName, attrs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void reportEvent(String eventName, Map<String, Object> attrs) {
        if (TextUtils.isEmpty(eventName)) return;
        ensureSdk();
        try {
            if (null == attrs || attrs.size() == 0) {
                sensorsDataApi.track(eventName);
            } else {
                JSONObject json = new JSONObject();
                // A failing put is ignored and stops the copying, so the event is still tracked
                // with the entries copied before it.
                try {
                    for (Map.Entry<String, Object> entry : attrs.entrySet()) {
                        json.put(entry.getKey(), entry.getValue());
                    }
                } catch (Exception e) {
                    // ignore
                }
                sensorsDataApi.track(eventName, json);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void reportInstallation() {
        // Runs the install report on a new named thread so the advertising ID lookup does not
        // block the caller.
        new Thread(new InstallReportTask(this), "CDComponent-AnalyticsSA-reportInstallation").start();
    }

    @Override
    public void reportLaunch() {
        // The empty JSONObject sends reportEvent down its no-attribute track path.
        reportEvent("Launch", new JSONObject());
    }

    @Override
    public void reportLogin(String userId) {
        ensureSdk();
        try {
            // login runs before the event so that the anonymous id read next comes from the SDK
            // after login, and both ids are sent together.
            sensorsDataApi.login(userId);
            Map<String, Object> map = new HashMap<>();
            map.put("userId", userId);
            map.put("anonymousId", sensorsDataApi.getAnonymousId());
            reportEvent("Login", map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void reportUpgrade(String oldVersionName, String oldVersionCode, String newVersionName, String newVersionCode) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("oldVersionName", oldVersionName);
        properties.put("oldVersionCode", oldVersionCode);
        properties.put("newVersionName", newVersionName);
        properties.put("newVersionCode", newVersionCode);
        // All four version values are sent as strings, exactly as they were passed in.
        reportEvent("Upgrade", properties);
    }

    @Override
    public void setAutoTrackEventType(int eventType) {
        // Read only by initSensorsData, so calling this setter after init has no effect on the
        // running SDK.
        this.autoTrackEventType = eventType;
    }

    @Override
    public void setEnableLog(boolean enable){
        // Read only by initSensorsData, where it sets both the SDK log flag and the URL remark.
        this.enableLog = enable;
    }

    public List ignoredFragments;

    @Override
    public void setIgnoreAutoTrackFragments(List<Class<?>> list) {
        // Stored for initSensorsData and also applied at once if the SDK instance already exists,
        // so it takes effect whether it is called before or after init.
        this.ignoredFragments = list;
        if (null != sensorsDataApi) {
            sensorsDataApi.ignoreAutoTrackFragments(list);
        }
    }

    @Override
    public void setServerUrl(String url) {
        // Read only by initSensorsData. A null or empty value there falls back to the default
        // endpoint.
        this.serverUrl = url;
    }

}
