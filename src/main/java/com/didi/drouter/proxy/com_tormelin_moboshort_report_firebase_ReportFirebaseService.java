/*
 * Lets the router create ReportFirebaseService by name: newInstance builds it with its no-argument
 * constructor, and callMethod turns down every call whatever its method name or arguments.
 */
package com.didi.drouter.proxy;

import android.content.Context;

import com.tormelin.moboshort.report.firebase.ReportFirebaseService;
import com.didi.drouter.store.IRouterProxy;

public class com_tormelin_moboshort_report_firebase_ReportFirebaseService implements IRouterProxy {

    @Override
    public Object newInstance(Context context) {
        // The Context is not used, and each call returns a new instance.
        return new ReportFirebaseService();
    }

    @Override
    public Object callMethod(Object instance, String methodName, Object... args) throws RemoteMethodMatchException {
        // The service has no remotely callable methods.
        throw new RemoteMethodMatchException();
    }

}
