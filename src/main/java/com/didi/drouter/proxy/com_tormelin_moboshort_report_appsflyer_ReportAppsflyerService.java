package com.didi.drouter.proxy;

import android.content.Context;

import com.tormelin.moboshort.report.appsflyer.ReportAppsflyerService;
import com.didi.drouter.store.IRouterProxy;

public class com_tormelin_moboshort_report_appsflyer_ReportAppsflyerService implements IRouterProxy {

    @Override
    public Object Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww(Context context) {
        // Builds a new service on each call; context is not used.
        return new ReportAppsflyerService();
    }

}
