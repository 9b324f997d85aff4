/*
 * Tests the Google Play billing plug-in against PlayStore, where each test sets the products on
 * sale and the outcome of the next purchase or query. Messages to the game pass through
 * UnitySendMessage and are read back from its log tag as "method(message)" strings. sent keeps
 * those addressed to the plug-in's game object, and last returns the newest message of one method.
 * Each test resets the plug-in singleton and the store before building the activity, so no state
 * carries over between tests.
 */
package com.ixvilia.appstores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.PlayStore;
import com.melvolia.prime.NativeAndroidActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingPluginTest {
    /**
     * Messages for the plug-in's game object are logged as this prefix followed by
     * method(message).
     */
    private static final String PREFIX = "GooglePlayCallbackMonoBehaviour.";

    private NativeAndroidActivity activity;
    private GooglePlayBillingPlugin plugin;

    @Before
    public void start() throws Exception {
        // Clears the singleton through reflection on _instance so that instance() builds a fresh
        // plug-in for each test.
        Field instance = GooglePlayBillingPlugin.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        PlayStore.reset();
        PlayStore.addProduct("gems_100", "100 Gems", "A pouch of gems", "$1.99", 1990000L, "USD");
        // This price is written in euros with a comma, but the micros value still gives a
        // priceDecimal of 4.99.
        PlayStore.addProduct("gems_500", "500 Gems", "A chest of gems", "€4,99", 4990000L, "EUR");

        activity = Robolectric.buildActivity(NativeAndroidActivity.class).setup().get();
        plugin = GooglePlayBillingPlugin.instance();
    }

    /** Each "method(message)" that reached UnitySendMessage for the plug-in's game object. */
    private static List<String> sent() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnitySendMessage")) {
            if (item.msg.startsWith(PREFIX)) {
                messages.add(item.msg.substring(PREFIX.length()));
            }
        }
        return messages;
    }

    /**
     * Scans from the newest message backward and returns the text inside the parentheses, so
     * OnConfirmSucceeded(tok) gives tok. Matching on the method name plus "(" stops a name from
     * matching a longer one that shares its start. Returns null when the method never received a
     * message, which the assertNull checks rely on.
     */
    private static String last(String method) {
        List<String> messages = sent();
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i).startsWith(method + "(")) {
                return messages.get(i).substring(method.length() + 1, messages.get(i).length() - 1);
            }
        }
        return null;
    }

    /**
     * Connects, then loads both products, which the purchases below expect to be known.
     */
    private void ready() {
        plugin.initialise();
        plugin.requestProducts("{\"products\":[{\"productId\":\"gems_100\"},{\"productId\":\"gems_500\"}]}");
    }

    /**
     * completeNextPurchase makes the store pay the next purchase, so the succeeded message holds
     * the transaction as JSON.
     */
    private JSONObject buy(String productId) throws Exception {
        PlayStore.completeNextPurchase();
        plugin.purchaseProduct(productId);
        return new JSONObject(last("OnPurchaseSucceeded"));
    }

    @Test
    public void initialiseConnectsAndReleaseDisconnects() {
        plugin.initialise();
        // The message is the string true when the connection succeeds.
        assertEquals("true", last("OnInitialiseCompleted"));

        // After release the connection is closed, so requestProducts only logs that it is not
        // ready.
        plugin.release();
        plugin.requestProducts("{\"products\":[]}");
        boolean deferred = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GooglePlayBillingPlugin")) {
            deferred |= item.msg.startsWith("requestProducts: connection is not ready");
        }
        assertTrue(deferred);
    }

    @Test
    public void requestProductsListsWhatTheStoreSells() throws Exception {
        plugin.initialise();
        // A product the store does not sell is left out, so only gems_100 comes back, keyed by its
        // id.
        plugin.requestProducts("{\"products\":[{\"productId\":\"gems_100\"},{\"productId\":\"retired\"}]}");

        JSONObject products = new JSONObject(last("OnProductListReceived"));
        assertEquals(1, products.length());
        JSONObject gems = products.getJSONObject("gems_100");
        assertEquals("$1.99", gems.getString("price"));
        assertEquals("100 Gems", gems.getString("localizedTitle"));
        assertEquals("A pouch of gems", gems.getString("localizedDescription"));
        // priceDecimal comes from the micros value: 1990000 divided by one million gives 1.99.
        assertEquals("1.99", gems.getString("priceDecimal"));
        assertEquals("USD", gems.getString("isoCurrencyCode"));

        // Products from earlier answers are listed again.
        plugin.requestProducts("{\"products\":[{\"productId\":\"gems_500\"}]}");
        // Products from earlier answers stay listed, so the second answer holds two.
        products = new JSONObject(last("OnProductListReceived"));
        assertEquals(2, products.length());
        assertEquals("4.99", products.getJSONObject("gems_500").getString("priceDecimal"));
    }

    @Test
    public void requestProductsFailuresAreNamedForTheGame() throws Exception {
        plugin.initialise();
        // A request whose entries use id instead of productId fails with the code JsonException.
        plugin.requestProducts("{\"products\":[{\"id\":\"gems_100\"}]}");
        assertEquals("JsonException", new JSONObject(last("OnFailedToRetrieveProductList")).getString("code"));

        // FEATURE_NOT_SUPPORTED maps to FeatureNotSupported and SERVICE_UNAVAILABLE to
        // NoConnection, while both ERROR and USER_CANCELED map to ProductsFailed; none of these
        // requests produces a product list.
        int[] codes = {BillingResponseCode.FEATURE_NOT_SUPPORTED, BillingResponseCode.SERVICE_UNAVAILABLE,
                BillingResponseCode.ERROR, BillingResponseCode.USER_CANCELED};
        String[] names = {"FeatureNotSupported", "NoConnection", "ProductsFailed", "ProductsFailed"};
        for (int i = 0; i < codes.length; i++) {
            PlayStore.failNextProductQuery(codes[i]);
            plugin.requestProducts("{\"products\":[{\"productId\":\"gems_100\"}]}");
            assertEquals(names[i], new JSONObject(last("OnFailedToRetrieveProductList")).getString("code"));
        }
        assertNull(last("OnProductListReceived"));
    }

    @Test
    public void completedPurchaseSucceedsAndConfirmConsumesIt() throws Exception {
        // The installer package name becomes partnerTrackingId in the transaction; without it the
        // field reads unknown, as purchasesThatFail shows.
        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.android.vending");
        ready();

        // The transaction is expected to have state 1 and a transactionId equal to the purchase
        // token, and its receipt wraps the store's purchase JSON and a signature.
        JSONObject transaction = buy("gems_100");
        assertEquals("gems_100", transaction.getString("productId"));
        assertEquals(1, transaction.getInt("state"));
        assertEquals("com.android.vending", transaction.getString("partnerTrackingId"));
        JSONObject receipt = new JSONObject(transaction.getString("receipt"));
        JSONObject bought = new JSONObject(receipt.getString("json"));
        assertEquals("gems_100", bought.getString("productId"));
        assertEquals(transaction.getString("transactionId"), bought.getString("purchaseToken"));
        assertFalse(receipt.getString("signature").isEmpty());

        // The receipt is found by token or by order id while the purchase is owned.
        plugin.refreshTransactionReceipt(bought.getString("orderId"));
        // The receipt can be found by order id while the purchase is owned.
        assertEquals(transaction.getString("receipt"), last("OnTransactionReceiptRefresh"));

        String token = transaction.getString("transactionId");
        // Confirming consumes the purchase, so afterwards the receipt lookup gives an empty string
        // and a second confirm fails.
        plugin.confirmTransaction(token);
        assertEquals(token, last("OnConfirmSucceeded"));
        plugin.refreshTransactionReceipt(token);
        assertEquals("", last("OnTransactionReceiptRefresh"));
        plugin.confirmTransaction(token);
        assertEquals(token, last("OnConfirmFailed"));
    }

    @Test
    public void purchasesThatFail() throws Exception {
        ready();
        // An id that requestProducts never loaded fails with the reason UnknownProduct.
        plugin.purchaseProduct("gems_999");
        assertEquals("UnknownProduct", new JSONObject(last("OnPurchaseFailed")).getString("reason"));

        // Nobody decided this purchase, so the store answers unpaid.
        plugin.purchaseProduct("gems_100");
        JSONObject failure = new JSONObject(last("OnPurchaseFailed"));
        assertEquals("gems_100", failure.getString("productId"));
        assertEquals("UserCancelled", failure.getString("reason"));

        // No installer was set in this test, so partnerTrackingId reads unknown. The paid gems_100
        // is now owned and not consumed, so buying it again fails as AlreadyOwned.
        assertEquals("unknown", buy("gems_100").getString("partnerTrackingId"));
        PlayStore.completeNextPurchase();
        plugin.purchaseProduct("gems_100");
        assertEquals("AlreadyOwned", new JSONObject(last("OnPurchaseFailed")).getString("reason"));
    }

    @Test
    public void pendingPurchaseIsDeferredAndCannotBeConfirmed() throws Exception {
        ready();
        // holdNextPurchase leaves the next purchase pending, which is reported as deferred with
        // the product id as the message.
        PlayStore.holdNextPurchase();
        plugin.purchaseProduct("gems_500");
        assertEquals("gems_500", last("OnPurchaseDeferred"));

        // With a pending purchase present the retry reports true, yet no success is sent.
        plugin.retryAllIncompleteTransactions();
        assertEquals("true", last("OnRetryAllIncompleteTransactions"));
        assertNull(last("OnPurchaseSucceeded"));

        // Of these two retries only one adds a deferred message, making two in all with the first.
        plugin.retryIncompleteTransaction("gems_500", true);
        plugin.retryIncompleteTransaction("gems_500", false);
        assertEquals(2, sent().stream().filter(message -> message.startsWith("OnPurchaseDeferred")).count());

        // A token the store does not know cannot be confirmed and has no receipt.
        plugin.confirmTransaction("GPA.none");
        assertEquals("GPA.none", last("OnConfirmFailed"));
        plugin.refreshTransactionReceipt("GPA.none");
        assertEquals("", last("OnTransactionReceiptRefresh"));
    }

    @Test
    public void retriesReportOwnedPurchases() throws Exception {
        ready();
        // With nothing owned, the retry reports false.
        plugin.retryAllIncompleteTransactions();
        assertEquals("false", last("OnRetryAllIncompleteTransactions"));
        // Retrying a product that is not owned sends no failure when the flag is true, and a
        // TransactionError failure when it is false.
        plugin.retryIncompleteTransaction("gems_100", true);
        assertNull(last("OnPurchaseFailed"));
        plugin.retryIncompleteTransaction("gems_100", false);
        assertEquals("TransactionError", new JSONObject(last("OnPurchaseFailed")).getString("reason"));

        String token = buy("gems_100").getString("transactionId");
        // Once a paid purchase is owned, retrying all resends its success just before reporting
        // true.
        plugin.retryAllIncompleteTransactions();
        List<String> messages = sent();
        assertTrue(messages.get(messages.size() - 2).startsWith("OnPurchaseSucceeded("));
        assertEquals("OnRetryAllIncompleteTransactions(true)", messages.get(messages.size() - 1));

        // Retrying the owned product resends its success with the same token, adding exactly one
        // message.
        plugin.retryIncompleteTransaction("gems_100", true);
        assertEquals(token, new JSONObject(last("OnPurchaseSucceeded")).getString("transactionId"));
        assertEquals(messages.size() + 1, sent().size());
    }
}
