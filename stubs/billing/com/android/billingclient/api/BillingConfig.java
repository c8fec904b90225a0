/*
 * Part of the Google Play Billing stand-in (com.android.billingclient.api). Play Billing is a
 * service that cannot be had here; see BillingClient for what the stand-in does.
 * The billing country of the user.
 */
package com.android.billingclient.api;

public final class BillingConfig {
    private final String countryCode;

    public BillingConfig(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
