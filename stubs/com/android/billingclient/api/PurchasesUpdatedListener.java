/* Stand-in for Google Play Billing's PurchasesUpdatedListener, with only what GooglePlayBillingPlugin uses. */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
