/* Stand-in for Google Play Billing's ProductDetailsResponseListener, with only what GooglePlayBillingPlugin uses. */
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsResult);
}
