/*
 * Implements the billing library's in-app message callback. The handler reads the result's
 * response code, where 0 is the library's OK code, and has no other effect.
 */
package com.tormelin.component.pay.google;

import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.InAppMessageResult;

public final class InAppMessageListener implements InAppMessageResponseListener {
    public InAppMessageListener() {
    }

    @Override
    public final void onInAppMessageResponse(InAppMessageResult inAppMessageResult) {
        if (inAppMessageResult.getResponseCode() != 0) {
            inAppMessageResult.getResponseCode();
        }
    }
}
