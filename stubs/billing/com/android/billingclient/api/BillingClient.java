/*
 * Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing 8.x with
 * billing-ktx). Play Billing is a service that cannot be had here, so this is a plain stand-in
 * that lets the project's code run, with only the members the project calls. It answers UNPAID:
 * its answers come from BillingStandIn.responder, which by default reports the billing service
 * unavailable (startConnection ends in BILLING_UNAVAILABLE, calls on a client that is not ready
 * get SERVICE_DISCONNECTED), lists no purchases, knows no products, and ends every purchase flow
 * USER_CANCELED. No setting or start path changes that; only a test can install another
 * responder (see BillingStandIn).
 * Listener callbacks (setup, purchases updated, billing config) are posted to the main thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;

public final class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    public static final class ConnectionState {
        public static final int DISCONNECTED = 0;
        public static final int CONNECTING = 1;
        public static final int CONNECTED = 2;
        public static final int CLOSED = 3;

        private ConnectionState() {
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesListener;
    private final boolean autoReconnect;
    private volatile int connectionState = ConnectionState.DISCONNECTED;

    private BillingClient(Builder builder) {
        purchasesListener = builder.listener;
        autoReconnect = builder.autoReconnect;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        private boolean autoReconnect;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        /** A call on a disconnected client first tries to connect again. */
        public Builder enableAutoServiceReconnection() {
            autoReconnect = true;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(this);
        }
    }

    public boolean isReady() {
        return connectionState == ConnectionState.CONNECTED;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public void startConnection(BillingClientStateListener listener) {
        if (isReady()) {
            main.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
            return;
        }
        connectionState = ConnectionState.CONNECTING;
        main.post(() -> {
            BillingResult result = BillingStandIn.responder.connect();
            connectionState = result.getResponseCode() == BillingResponseCode.OK
                    ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
            listener.onBillingSetupFinished(result);
        });
    }

    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener listener) {
        main.post(() -> {
            if (!ready()) {
                listener.onBillingConfigResponse(disconnected(), null);
                return;
            }
            BillingConfig config = BillingStandIn.responder.billingConfig();
            listener.onBillingConfigResponse(config == null
                    ? result(BillingResponseCode.ERROR, "No billing config") : result(BillingResponseCode.OK, ""), config);
        });
    }

    /** Shows the purchase flow; its outcome reaches the PurchasesUpdatedListener afterwards. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready()) {
            return disconnected();
        }
        PurchasesResult outcome = BillingStandIn.responder.purchase(activity, params);
        if (purchasesListener != null) {
            main.post(() -> purchasesListener.onPurchasesUpdated(outcome.getBillingResult(),
                    outcome.getPurchasesList().isEmpty() ? null : new ArrayList<>(outcome.getPurchasesList())));
        }
        return result(BillingResponseCode.OK, "");
    }

    // Behind the billing-ktx suspend functions (BillingKtx.kt).

    ProductDetailsResult answerProductDetails(QueryProductDetailsParams params) {
        if (!ready()) {
            return new ProductDetailsResult(disconnected(), Collections.emptyList());
        }
        return BillingStandIn.responder.queryProductDetails(params);
    }

    PurchasesResult answerPurchases(QueryPurchasesParams params) {
        if (!ready()) {
            return new PurchasesResult(disconnected(), Collections.emptyList());
        }
        return BillingStandIn.responder.queryPurchases(params);
    }

    BillingResult answerAcknowledge(AcknowledgePurchaseParams params) {
        return ready() ? BillingStandIn.responder.acknowledge(params) : disconnected();
    }

    ConsumeResult answerConsume(ConsumeParams params) {
        return ready() ? BillingStandIn.responder.consume(params) : new ConsumeResult(disconnected(), null);
    }

    /** Ready, or (with auto reconnection) connected again now. */
    private boolean ready() {
        if (!isReady() && autoReconnect && connectionState != ConnectionState.CONNECTING) {
            if (BillingStandIn.responder.connect().getResponseCode() == BillingResponseCode.OK) {
                connectionState = ConnectionState.CONNECTED;
            }
        }
        return isReady();
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected");
    }

    static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }
}
