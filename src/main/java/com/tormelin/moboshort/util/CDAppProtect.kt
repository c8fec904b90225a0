package com.tormelin.moboshort.util

import com.tormelin.moboshort.core.CDApplication
import com.tormelin.moboshort.core.biz.SensorsDataHelper
import com.tormelin.moboshort.core.util.GsonUtil

/**
 * The app-protection rules that Remote Config hands out under `appProtect`: a JSON list of
 * [CDAppProtectModel]. Each rule names a [CDAppProtectModel.key] to look for on the device (type 0:
 * a class loaded into the process, as a hooking tool's; type 1: an installed package). A rule
 * that is found is reported to Sensors under its reportKey when both the rule and the caller ask
 * for a report.
 */
object CDAppProtect {

    fun applyAppProtect(configJson: String, enableReport: Boolean) {
        if (configJson.isBlank()) return
        val rules = try {
            GsonUtil.fromJson(configJson, Array<CDAppProtectModel>::class.java)?.toList()
        } catch (e: Exception) {
            null
        } ?: return
        for (rule in rules) {
            if (rule.key.isBlank() || !isPresent(rule)) continue
            if (enableReport && rule.report) {
                SensorsDataHelper.reportAppClientBiz("AppProtect", rule.reportKey.ifBlank { rule.key }, rule.key)
            }
        }
    }

    private fun isPresent(rule: CDAppProtectModel): Boolean = try {
        when (rule.type) {
            0 -> Class.forName(rule.key) != null
            1 -> CDApplication.appContext.packageManager.getPackageInfo(rule.key, 0) != null
            else -> false
        }
    } catch (e: Exception) {
        false
    }
}
