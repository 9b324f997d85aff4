/*
 * Stand-in for the Play store behind Play Billing, which can't be reached here: its catalogue, the
 * purchases owned on this device, and how the next purchase and product query answer. The
 * catalogue is filled and the next purchase decided only by this class's caller (a test or the
 * example); a purchase nobody decided answers unpaid.
 */
package com.android.billingclient.api;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PlayStore {
    static final Map<String, ProductDetails> catalogue = new HashMap<>();
    static final List<Purchase> owned = new ArrayList<>();
    private static int nextPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
    private static int nextQueryResponse = BillingClient.BillingResponseCode.OK;

    private PlayStore() {
    }

    public static void addProduct(String productId, String title, String description, String formattedPrice,
                                  long priceAmountMicros, String currencyCode) {
        catalogue.put(productId, new ProductDetails(productId, title, description,
                new ProductDetails.OneTimePurchaseOfferDetails(formattedPrice, priceAmountMicros, currencyCode)));
    }

    /** The next purchase flow completes, as if the user paid. */
    public static void completeNextPurchase() {
        nextPurchaseState = Purchase.PurchaseState.PURCHASED;
    }

    /** The next purchase flow is held pending, as with a slow form of payment. */
    public static void holdNextPurchase() {
        nextPurchaseState = Purchase.PurchaseState.PENDING;
    }

    /** The next product query answers with this response code and no products. */
    public static void failNextProductQuery(int responseCode) {
        nextQueryResponse = responseCode;
    }

    /** Empties the catalogue and the purchases owned, and forgets what was set for the next calls. */
    public static void reset() {
        catalogue.clear();
        owned.clear();
        nextPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
        nextQueryResponse = BillingClient.BillingResponseCode.OK;
    }

    static int takeNextPurchaseState() {
        int state = nextPurchaseState;
        nextPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
        return state;
    }

    static int takeNextQueryResponse() {
        int responseCode = nextQueryResponse;
        nextQueryResponse = BillingClient.BillingResponseCode.OK;
        return responseCode;
    }

    static Purchase ownedPurchase(String productId) {
        for (Purchase purchase : owned) {
            if (purchase.getProducts().contains(productId)) {
                return purchase;
            }
        }
        return null;
    }

    /** Records what was bought; a pending purchase has no order id yet. */
    static Purchase buy(String packageName, String productId, int state) {
        String token = UUID.randomUUID().toString();
        String orderId = state == Purchase.PurchaseState.PURCHASED
                ? "GPA." + Long.toUnsignedString(UUID.randomUUID().getMostSignificantBits()) : null;
        JSONObject json = new JSONObject();
        try {
            json.put("orderId", orderId);
            json.put("packageName", packageName);
            json.put("productId", productId);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseToken", token);
            json.put("quantity", 1);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        String originalJson = json.toString();
        Purchase purchase = new Purchase(originalJson, sign(originalJson), token, orderId,
                Collections.singletonList(productId), state);
        owned.add(purchase);
        return purchase;
    }

    private static String sign(String originalJson) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(originalJson.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
