/* Stand-in for Google Play Billing's Purchase, with only what GooglePlayBillingPlugin uses. */
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {
    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String originalJson;
    private final String signature;
    private final String purchaseToken;
    private final String orderId;
    private final List<String> products;
    private final int purchaseState;

    /**
     * Each value is taken as given, while the library's Purchase reads them from its JSON, so here
     * they need not match getOriginalJson().
     */
    Purchase(String originalJson, String signature, String purchaseToken, String orderId, List<String> products, int purchaseState) {
        this.originalJson = originalJson;
        this.signature = signature;
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
        this.products = products;
        this.purchaseState = purchaseState;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }

    public List<String> getProducts() {
        return products;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }
}
