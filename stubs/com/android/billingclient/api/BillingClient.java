/*
 * Stand-in for Google Play Billing's BillingClient: the Play billing service can't be had here, so
 * each call is answered by the store that PlayStore holds in this process. Only what
 * GooglePlayBillingPlugin calls is here; the response codes, purchase states and product type
 * carry the real library's values.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    public interface ProductType {
        String INAPP = "inapp";
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder enableAutoServiceReconnection() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Here the connection is ready at once and always reports OK before this returns; Play
        // Billing binds to the Play service and reports setup later through the listener.
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        int responseCode = PlayStore.takeNextQueryResponse();
        List<ProductDetails> found = new ArrayList<>();
        if (responseCode == BillingResponseCode.OK) {
            for (QueryProductDetailsParams.Product product : params.products) {
                ProductDetails details = PlayStore.catalogue.get(product.productId);
                if (details != null) {
                    found.add(details);
                }
            }
        }
        responseListener.onProductDetailsResponse(new BillingResult(responseCode, ""), new QueryProductDetailsResult(found));
    }

    /**
     * Answers unpaid (USER_CANCELED) unless the caller of PlayStore decided the next purchase.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No purchase screen is shown here: the outcome comes from PlayStore and reaches the
        // listener before this returns, unlike Play Billing, which reports once the user finishes
        // the flow.
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        int state = PlayStore.takeNextPurchaseState();
        if (state == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "unpaid"), null);
        } else if (PlayStore.ownedPurchase(productId) != null) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "already owned"), null);
        } else {
            Purchase purchase = PlayStore.buy(context.getPackageName(), productId, state);
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), Collections.singletonList(purchase));
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        // The params, product type included, are ignored here; every owned purchase is listed.
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), new ArrayList<>(PlayStore.owned));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        boolean consumed = PlayStore.owned.removeIf(purchase -> purchase.getPurchaseToken().equals(params.purchaseToken));
        int responseCode = consumed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        responseListener.onConsumeResponse(new BillingResult(responseCode, ""), params.purchaseToken);
    }
}
