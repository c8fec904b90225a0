/*
 * Lazily creates one GoogleBillingManager, stored in that class's static instance field. It reads
 * the field once outside a lock and again inside it before constructing a manager.
 */
package com.tormelin.component.pay.google;

import android.content.Context;

public final class BillingClientProvider {
    public final GoogleBillingManager getInstance(Context context) {
        GoogleBillingManager instance = GoogleBillingManager.instance;
        if (instance == null) {
            synchronized (this) {
                GoogleBillingManager instance2 = GoogleBillingManager.instance;
                if (instance2 == null) {
                    instance2 = new GoogleBillingManager(context);
                    GoogleBillingManager.instance = instance2;
                }
                return instance2;
            }
        }
        return instance;
    }
}
