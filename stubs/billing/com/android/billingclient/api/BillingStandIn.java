/*
 * Part of the Google Play Billing stand-in (not in the real library): where BillingClient gets
 * its answers. The default, UNPAID, answers as a device without Play Billing would: the service
 * is unavailable, no products, no purchases, and a purchase flow ends USER_CANCELED; nothing is
 * ever paid. Only a test may replace `responder` (in code that lies among the tests) with one
 * that overrides some answers, e.g. connect() OK, a product in queryProductDetails and a
 * PURCHASED Purchase from purchase(); it should set UNPAID back when done.
 */
package com.android.billingclient.api;

import android.app.Activity;

import java.util.Collections;

public final class BillingStandIn {

    public interface Responder {
        /** Outcome of startConnection. */
        default BillingResult connect() {
            return BillingClient.result(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
                    "Google Play Billing is not available on this device");
        }

        /** Null: no billing config. */
        default BillingConfig billingConfig() {
            return null;
        }

        default ProductDetailsResult queryProductDetails(QueryProductDetailsParams params) {
            return new ProductDetailsResult(BillingClient.result(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,
                    "Product not available"), Collections.emptyList());
        }

        default PurchasesResult queryPurchases(QueryPurchasesParams params) {
            return new PurchasesResult(BillingClient.result(BillingClient.BillingResponseCode.OK, ""),
                    Collections.emptyList());
        }

        /** Outcome of a purchase flow, handed to the PurchasesUpdatedListener. */
        default PurchasesResult purchase(Activity activity, BillingFlowParams params) {
            return new PurchasesResult(BillingClient.result(BillingClient.BillingResponseCode.USER_CANCELED,
                    "Purchase not completed"), Collections.emptyList());
        }

        default BillingResult acknowledge(AcknowledgePurchaseParams params) {
            return BillingClient.result(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
        }

        default ConsumeResult consume(ConsumeParams params) {
            return new ConsumeResult(BillingClient.result(BillingClient.BillingResponseCode.ITEM_NOT_OWNED,
                    "Item not owned"), params.getPurchaseToken());
        }
    }

    public static final Responder UNPAID = new Responder() {
    };

    public static volatile Responder responder = UNPAID;

    private BillingStandIn() {
    }
}
