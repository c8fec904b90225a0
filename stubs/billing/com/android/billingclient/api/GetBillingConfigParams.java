/*
 * Part of the Google Play Billing stand-in (com.android.billingclient.api). Play Billing is a
 * service that cannot be had here; see BillingClient for what the stand-in does.
 * Parameters of getBillingConfigAsync (none).
 */
package com.android.billingclient.api;

public final class GetBillingConfigParams {
    private GetBillingConfigParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public GetBillingConfigParams build() {
            return new GetBillingConfigParams();
        }
    }
}
