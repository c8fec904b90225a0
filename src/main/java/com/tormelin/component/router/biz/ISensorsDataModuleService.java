/*
 * The analytics module's service contract, reached through CDRouter.getSensorsDataService, which
 * returns null when no module registers an implementation, so every caller has to handle its
 * absence. Setters configure logging, the server URL, auto-tracked event types and ignored
 * fragments alongside initSensorsData. The report methods send generic events or the components'
 * fixed business, click, exposure and timing shapes.
 */
package com.tormelin.component.router.biz;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The analytics module's service, found through CDRouter.
 */
public interface ISensorsDataModuleService {

    void setEnableLog(boolean enable);

    void setServerUrl(String url);

    void setAutoTrackEventType(int eventType);

    void setIgnoreAutoTrackFragments(List<Class<?>> list);

    void initSensorsData(Context context);

    /**
     * Registers the common properties again, e.g. after the user, the language or the ad id changed.
     */
    void ensureProperties();

    String getAnonymousId();

    void reportInstallation();

    void reportLaunch();

    void reportLogin(String userId);

    void reportUpgrade(String oldVersionName, String oldVersionCode, String newVersionName, String newVersionCode);

    /**
     * reportEvent is overloaded on JSONObject and Map, so a Java call that passes a bare null for
     * attrs is ambiguous and needs a cast.
     */
    void reportEvent(String eventName, JSONObject attrs);

    void reportEvent(String eventName, Map<String, Object> attrs);

    void reportAppClientBiz(String bizType, String bizMsg, String bizContent, String bizReferer,
                            String bizInPageOperation, HashMap<String, Object> extendProperties);

    void reportCDClick(String cdClickPath);

    void reportCDClickPosition(long positionId);

    void reportCDExposure(String cdExposureValue, ArrayList<String> cdExposureValueList);

    void reportCDExposure(long positionId, ArrayList<String> cdExposureValueList);

    void reportCDTiming(long positionId, int opType, long serialId, HashMap<String, Object> extendProperties);
}
