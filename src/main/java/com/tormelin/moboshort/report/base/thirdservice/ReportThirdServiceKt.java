/*
 * Static helpers that call IReportThirdService with defaults filled in for the arguments flagged
 * as omitted by bits in a mask. A non-null last argument is rejected with
 * UnsupportedOperationException before anything is called.
 */
package com.tormelin.moboshort.report.base.thirdservice;

import java.util.HashMap;
import java.util.Map;

public final class ReportThirdServiceKt {
    public static void reportEvent$default(IReportThirdService iReportThirdService, String str, Map map, int i, int i2, Object obj) {
        if (obj != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: reportEvent");
        }
        // Bit 2 marks the map as omitted and bit 4 the int; a mask of 6 passes a new empty HashMap
        // and 30.
        if ((i2 & 2) != 0) {
            map = new HashMap();
        }
        if ((i2 & 4) != 0) {
            i = 30;
        }
        iReportThirdService.reportEvent(str, map, i);
    }

    public static void rechargeSuccess$default(IReportThirdService iReportThirdService, String str, String str2, int i, int i2, Object obj) {
        if (obj != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: rechargeSuccess");
        }
        // Only bit 4 is checked, so both strings always pass through as given.
        if ((i2 & 4) != 0) {
            i = 30;
        }
        iReportThirdService.rechargeSuccess(str, str2, i);
    }
}
