/*
 * Supplies the analytics SDK's dynamic super properties, building a fresh set from the shared
 * common-properties builder on every request.
 */
package com.tormelin.component.analytics.sa;

import com.sensorsdata.analytics.android.sdk.SensorsDataDynamicSuperProperties;

import org.json.JSONObject;

/**
 * 动态公共属性：每个事件上报时读取，语言或登录用户变化后立即生效。
 */
public final class DynamicSuperPropertiesProvider implements SensorsDataDynamicSuperProperties {

    @Override
    public JSONObject getDynamicSuperProperties() {
        return SensorsDataModuleServiceImpl.buildCommonProperties();
    }
}
