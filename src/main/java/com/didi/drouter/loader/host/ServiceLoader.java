package com.didi.drouter.loader.host;

import com.didi.drouter.proxy.com_tormelin_moboshort_report_appsflyer_ReportAppsflyerService;
import com.didi.drouter.proxy.com_tormelin_moboshort_report_facebook_ReportFacebookService;
import com.didi.drouter.proxy.com_tormelin_moboshort_report_firebase_ReportFirebaseService;
import com.didi.drouter.store.MetaLoader;
import com.didi.drouter.store.RouterMeta;
import com.tormelin.component.analytics.sa.SensorsDataModuleServiceImpl;
import com.tormelin.component.router.biz.ISensorsDataModuleService;
import com.tormelin.moboshort.report.appsflyer.ReportAppsflyerService;
import com.tormelin.moboshort.report.base.thirdservice.IReportAppsflyerService;
import com.tormelin.moboshort.report.base.thirdservice.IReportFacebookService;
import com.tormelin.moboshort.report.base.thirdservice.IReportFirebaseService;
import com.tormelin.moboshort.report.facebook.ReportFacebookService;
import com.tormelin.moboshort.report.firebase.ReportFirebaseService;

import java.util.Map;
import java.util.Set;

/**
 * The app's DRouter service table, which DRouter loads on its first lookup (what DRouter's Gradle
 * plugin would generate): each class marked with @Service under the interface it names, with its
 * cache mode (2 = one instance for the process); the report services are made through their
 * proxies.
 */
public class ServiceLoader extends MetaLoader {

    @Override
    @SuppressWarnings("unchecked")
    public void load(Map<?, ?> data) {
        Map<Class<?>, Set<RouterMeta>> services = (Map<Class<?>, Set<RouterMeta>>) data;
        put(ISensorsDataModuleService.class, RouterMeta.build(RouterMeta.SERVICE).assembleService(
                SensorsDataModuleServiceImpl.class, null, "", null, 0, 2), services);
        put(IReportAppsflyerService.class, RouterMeta.build(RouterMeta.SERVICE).assembleService(
                ReportAppsflyerService.class, new com_tormelin_moboshort_report_appsflyer_ReportAppsflyerService(), "", null, 0, 2), services);
        put(IReportFacebookService.class, RouterMeta.build(RouterMeta.SERVICE).assembleService(
                ReportFacebookService.class, new com_tormelin_moboshort_report_facebook_ReportFacebookService(), "", null, 0, 2), services);
        put(IReportFirebaseService.class, RouterMeta.build(RouterMeta.SERVICE).assembleService(
                ReportFirebaseService.class, new com_tormelin_moboshort_report_firebase_ReportFirebaseService(), "", null, 0, 2), services);
    }
}
