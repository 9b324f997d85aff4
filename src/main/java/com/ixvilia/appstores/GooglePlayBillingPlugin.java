/*
 * Bridges the Google Play Billing client to a Unity game. Each public method posts its work to the
 * activity's UI thread. Every result comes back asynchronously through UnitySendMessage: a fixed
 * game object, a method name, and a JSON or plain-string payload. The singleton holds one
 * BillingClient, a cache of product details, the product id of the latest purchase launch, and the
 * installer package name attached to successful transactions. initialise must run before the
 * product, purchase and transaction methods, which use the client without a null check, and
 * products must be requested before they can be bought. Unity is reached by reflection; if that
 * lookup fails, callbacks become toasts and log lines.
 */
package com.ixvilia.appstores;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as both the purchase-update listener and the connection-state listener of the client it
 * builds, so purchase results and setup results both arrive on this object.
 */
public class GooglePlayBillingPlugin implements PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Every callback targets this one Unity game object, and the method names below are resolved
     * by string on the Unity side, so renaming either side alone silently drops messages.
     */
    private static final String UNITY_GAMEOBJECT_NAME = "GooglePlayCallbackMonoBehaviour";
    private static final String UNITY_METHOD_NAME_INITIALISE_COMPLETED = "OnInitialiseCompleted";
    private static final String UNITY_METHOD_NAME_PRODUCT_LIST_RECEIVED = "OnProductListReceived";
    private static final String UNITY_METHOD_NAME_FAILED_TO_RETRIEVE_PRODUCT_LIST = "OnFailedToRetrieveProductList";
    private static final String UNITY_METHOD_NAME_PURCHASE_SUCCESS = "OnPurchaseSucceeded";
    private static final String UNITY_METHOD_NAME_PURCHASE_FAILED = "OnPurchaseFailed";
    private static final String UNITY_METHOD_NAME_PURCHASE_DEFERRED = "OnPurchaseDeferred";
    private static final String UNITY_METHOD_NAME_TRANSACTIONS_RESTORED = "OnRetryAllIncompleteTransactions";
    private static final String UNITY_METHOD_NAME_TRANSACTION_RECEIPT_REFRESH = "OnTransactionReceiptRefresh";
    private static final String UNITY_METHOD_NAME_CONFIRM_SUCCESS = "OnConfirmSucceeded";
    private static final String UNITY_METHOD_NAME_CONFIRM_FAILED = "OnConfirmFailed";
    /**
     * Reported as the partner tracking id whenever the installer package name cannot be read or is
     * empty.
     */
    private static final String DEFAULT_PARTNER_TRACKING_ID = "unknown";
    /**
     * Created lazily by instance(); initialise registers this shared object, not the receiver, as
     * the client's listener, so callbacks always land on the singleton.
     */
    private static GooglePlayBillingPlugin _instance = null;
    private BillingClient _billingClient;

    /**
     * Product details keyed by product id, merged by every successful product query and never
     * cleared. purchaseProduct only accepts ids found here, and each product-list message reports
     * the whole cache, including entries from earlier queries.
     */
    private Map<String, ProductDetails> _validProducts = new HashMap<String, ProductDetails>();
    /**
     * These three reflection handles stay null if their lookup fails in the constructor;
     * getActivity and sendMessageToUnity check them and fall back instead of throwing.
     */
    private Class<?> _unityPlayerClass = null;
    private Field _unityPlayerActivityField = null;
    private Method _unitySendMessageMethod = null;
    /**
     * Remembers only the most recent launched purchase, so a purchase result that carries no
     * purchase list can still name a product in its failure message.
     */
    private String _lastPurchasedProductId;
    /**
     * Stays at the default until retrievePartnerTrackingID runs; it is copied into every
     * serialised successful transaction.
     */
    private String _partnerTrackingId = DEFAULT_PARTNER_TRACKING_ID;

    /**
     * Looks up UnityPlayer, its static currentActivity field and its static
     * UnitySendMessage(String, String, String) in that order inside one try block. A failure only
     * logs, and it also skips the later lookups. For example, a missing field leaves the send
     * method null too, so messages turn into toasts.
     */
    public GooglePlayBillingPlugin() {
        try {
            _unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            _unityPlayerActivityField = _unityPlayerClass.getField("currentActivity");
            _unitySendMessageMethod = _unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
        } catch (ClassNotFoundException e) {
            logError("constructor: could not find UnityPlayer class: " + e.getMessage());
        } catch (NoSuchFieldException e) {
            logError("constructor: could not find currentActivity field: " + e.getMessage());
        } catch (Exception e) {
            logError("constructor: unkown exception occurred locating getActivity(): " + e.getMessage());
        }
    }

    /**
     * Returns the shared object, building it on the first call; later calls reuse the same cache,
     * client and tracking id.
     */
    public static GooglePlayBillingPlugin instance() {
        if (_instance == null) {
            _instance = new GooglePlayBillingPlugin();
        }
        return _instance;
    }

    /**
     * Builds a new BillingClient on the UI thread and starts connecting. The connection outcome
     * reaches Unity later, through onBillingSetupFinished, as OnInitialiseCompleted with "true" or
     * "false".
     */
    public void initialise() {

        logInformation("startConnection: initialise");

        // All client work, here and in the other public methods, is posted to the UI thread, so
        // the client and the product cache are touched from that one thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Lets one-time products be bought with a pending state; such purchases reach
                // handlePurchases as PENDING and are reported as deferred rather than failed.
                PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .build();

                // Each call replaces the previous client reference with a new one. Automatic
                // service reconnection is what the other methods rely on when they find the client
                // not ready.
                _billingClient = BillingClient.newBuilder(getActivity())
                        .enablePendingPurchases(pendingPurchasesParams)
                        .enableAutoServiceReconnection()
                        .setListener(_instance)
                        .build();

                // only do connect if not already ready
                if (_billingClient.isReady() == false) {
                    // The singleton is passed as the state listener, so the setup result is
                    // handled by onBillingSetupFinished below.
                    _billingClient.startConnection(_instance);

                    // The installer lookup only runs in this branch; if it is skipped,
                    // transactions keep reporting the default tracking id.
                    retrievePartnerTrackingID();
                }
            }
        });
    }

    /**
     * Asks the package manager which package installed this app and stores that name as the
     * partner tracking id. A null or empty answer falls back to the default, so the field is never
     * null after this runs.
     */
    private void retrievePartnerTrackingID() {
        Context context =  getActivity().getApplicationContext();
        String packageName = context.getPackageName();
        PackageManager packageManager = getActivity().getPackageManager();
        _partnerTrackingId = packageManager.getInstallerPackageName(packageName);
        if(_partnerTrackingId == null || _partnerTrackingId.isEmpty()) {
            _partnerTrackingId = DEFAULT_PARTNER_TRACKING_ID;
        }
        logInformation("initialise: package installer " + _partnerTrackingId);
    }

    /**
     * Ends the connection on the UI thread only when a client exists and reports ready; otherwise
     * it does nothing, and the client reference and product cache are kept.
     */
    public void release() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_billingClient != null && _billingClient.isReady()) {
                    _billingClient.endConnection();
                }
            }
        });
    }

    /**
     * Translates the connection result into a string flag for Unity: an OK code sends "true", any
     * other code logs the code and debug message and sends "false".
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            logInformation("startConnection: connected");
            sendMessageToUnity(UNITY_METHOD_NAME_INITIALISE_COMPLETED, "true");
        } else {
            logError("startConnection: failed with response - " + billingResult.getResponseCode() + " - " + billingResult.getDebugMessage());
            sendMessageToUnity(UNITY_METHOD_NAME_INITIALISE_COMPLETED, "false");
        }
    }

    /**
     * Only logs. No message goes to Unity, because reconnection is left to the automatic
     * reconnection enabled when the client was built.
     */
    @Override
    public void onBillingServiceDisconnected() {
        logInformation("startConnection: disconnected");
    }

    /**
     * Expects a JSON string such as {"products":[{"productId":"coins_100"}]}. A client that is not
     * ready is only logged and the query still goes ahead, relying on automatic reconnection.
     */
    public void requestProducts(final String productList) {
        logInformation("requestProducts: products " + productList);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_billingClient.isReady() == false) {
                    logInformation("requestProducts: connection is not ready - deferring to automatic service reconnection");
                }

                doRequestProducts(productList);
            }
        });


    }

    /**
     * Parses the product ids, queries their details as in-app products, and reports either the
     * full cached product list or a failure object to Unity.
     */
    private void doRequestProducts(final String productList) {
        logInformation("doRequestProducts: products " + productList);
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();

        try {
            JSONObject json = new JSONObject(productList);
            JSONArray productsJSONArray = json.getJSONArray("products");

            // Every id is typed as an in-app product. A missing "products" array or a missing
            // "productId" throws JSONException, which aborts the whole request before any query is
            // made.
            for (int i = 0; i < productsJSONArray.length(); ++i) {
                JSONObject product = productsJSONArray.getJSONObject(i);
                String productId = product.getString("productId");
                products.add(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(productId)
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Sends {"code":"JsonException","message":...} and returns, so no partial list is
            // queried for a malformed request.
            sendMessageToUnity(UNITY_METHOD_NAME_FAILED_TO_RETRIEVE_PRODUCT_LIST , serialiseFailedToRetriveProductsError("JsonException", "doRequestProducts() " + "ProductsFailed: JSONException: " + e.getMessage()));
            return;
        }

        QueryProductDetailsParams.Builder paramsBuilder = QueryProductDetailsParams.newBuilder()
                .setProductList(products);

        // The result arrives asynchronously in the listener below; this method itself returns
        // before any message reaches Unity.
        _billingClient.queryProductDetailsAsync(
                paramsBuilder.build(),
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // On OK the returned details are merged into the cache by product id,
                            // overwriting older details for the same id. Ids the store does not
                            // return are simply absent.
                            List<ProductDetails> newValidProducts = productDetailsResult.getProductDetailsList();

                            logInformation("queryProductDetailsAsync: succeeded");

                            // update cached skuDetails
                            for (ProductDetails skuDetails : newValidProducts) {
                                _validProducts.put(skuDetails.getProductId(), skuDetails);
                            }

                            try {
                                // The message lists the whole cache, not just this query's
                                // results. After querying "a" and then "b", the second message
                                // contains both.
                                JSONObject validProductsJSONObject = buildReceivedProductsJSON();
                                sendMessageToUnity(UNITY_METHOD_NAME_PRODUCT_LIST_RECEIVED, validProductsJSONObject.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                                sendMessageToUnity(UNITY_METHOD_NAME_FAILED_TO_RETRIEVE_PRODUCT_LIST , serialiseFailedToRetriveProductsError("JsonException", "doRequestProducts-onProductDetailsResponse() " + "ProductsFailed: JSONException: " + e.getMessage()));
                            }

                        } else {
                            // Any non-OK code is mapped to a failure reason and reported as a
                            // product-list failure.
                            handleQuerySkuDetailsFailed(billingResult);
                        }
                    }
                });
    }

    /**
     * Builds an object keyed by product id, where each value holds price, localizedTitle,
     * localizedDescription, priceDecimal and isoCurrencyCode. Every cached product must have
     * one-time purchase offer details, since their fields are read unconditionally.
     */
    private JSONObject buildReceivedProductsJSON() throws JSONException {


        JSONObject validProductsJSONObject = new JSONObject();
        for (Map.Entry<String, ProductDetails> productEntry : _validProducts.entrySet()) {
            ProductDetails skuDetails = productEntry.getValue();
            ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = skuDetails.getOneTimePurchaseOfferDetails();

            JSONObject product = new JSONObject();
            product.put("price", oneTimePurchaseOfferDetails.getFormattedPrice());
            product.put("localizedTitle", skuDetails.getTitle());
            product.put("localizedDescription", skuDetails.getDescription());

            //  price
            BigDecimal priceAmount = new BigDecimal(oneTimePurchaseOfferDetails.getPriceAmountMicros());
            // The double 1e6 converts exactly to 1000000. Dividing any integer by a power of ten
            // always terminates, so divide needs no rounding mode here and cannot throw for a
            // non-terminating result.
            BigDecimal micro = new BigDecimal(1e6);
            BigDecimal adjustedPrice = priceAmount.divide(micro);
            // toPlainString guarantees the value is never written in exponent notation, so the
            // Unity side can parse it as an ordinary decimal.
            String priceDecimal = adjustedPrice.toPlainString();
            product.put("priceDecimal", priceDecimal);
            product.put("isoCurrencyCode", oneTimePurchaseOfferDetails.getPriceCurrencyCode());
            validProductsJSONObject.put(productEntry.getKey(), product);
        }
        return validProductsJSONObject;
    }

    /**
     * Maps the failure code to a reason string for Unity. FEATURE_NOT_SUPPORTED becomes
     * "FeatureNotSupported", the three connectivity codes become "NoConnection", and everything
     * else, listed or not, becomes "ProductsFailed". Only the message text tells the last two
     * groups apart.
     */
    private void handleQuerySkuDetailsFailed(BillingResult billingResult) {
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED: {
                logError("queryProductDetailsAsync: failed because of a FEATURE_NOT_SUPPORTED error - " + billingResult.getResponseCode() + " - " + billingResult.getDebugMessage());
                sendMessageToUnity(UNITY_METHOD_NAME_FAILED_TO_RETRIEVE_PRODUCT_LIST, serialiseFailedToRetriveProductsError("FeatureNotSupported", "handleQuerySkuDetailsFailed() FeatureNotSupported - " + billingResult.getResponseCode() + " - " + billingResult.getDebugMessage()));
            }
            break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.NETWORK_ERROR: {
                logError("queryProductDetailsAsync: failed because service unavailable - " + billingResult.getResponseCode() + " - " + billingResult.getDebugMessage());
                sendMessageToUnity(UNITY_METHOD_NAME_FAILED_TO_RETRIEVE_PRODUCT_LIST, serialiseFailedToRetriveProductsError("NoConnection", "handleQuerySkuDetailsFailed() NoConnection - " + billingResult.getResponseCode() + " - " + billingResult.getDebugMessage()));
            }
            break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ERROR: {
                logError("queryProductDetailsAsync: failed because of error - " + billingResult.getResponseCode() + " - " + billingResult.getDebugMessage());
                sendMessageToUnity(UNITY_METHOD_NAME_FAILED_TO_RETRIEVE_PRODUCT_LIST, serialiseFailedToRetriveProductsError("ProductsFailed", "handleQuerySkuDetailsFailed() ProductsFailed - because of error - " + billingResult.getResponseCode() + " - " + billingResult.getDebugMessage()));
            }
            break;
            default: {
                logError("queryProductDetailsAsync: failed because of unexpected error - " + billingResult.getResponseCode() + " - " + billingResult.getDebugMessage());
                sendMessageToUnity(UNITY_METHOD_NAME_FAILED_TO_RETRIEVE_PRODUCT_LIST, serialiseFailedToRetriveProductsError("ProductsFailed", "handleQuerySkuDetailsFailed() ProductsFailed - " + billingResult.getResponseCode() + " - " + billingResult.getDebugMessage()));
            }
            break;
        }
    }

    /**
     * Starts the store purchase flow for a product that is already in the cache. The outcome
     * arrives later in onPurchasesUpdated; launch failures here are only logged and send no Unity
     * message.
     */
    public void purchaseProduct(final String productId) {
        logInformation("purchaseProduct: product id - " + productId);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_billingClient.isReady() == false) {
                    logInformation("purchaseProduct: connection is not ready - deferring to automatic service reconnection");
                }

                // A product that was never returned by a product query is rejected with reason
                // "UnknownProduct" before any flow is launched.
                ProductDetails productDetails = _validProducts.get(productId);

                if (productDetails == null) {
                    logError("purchaseProduct: no sku details found for product id - " + productId);
                    sendMessageToUnity(UNITY_METHOD_NAME_PURCHASE_FAILED, serialiseTransactionFailure(productId, "UnknownProduct"));
                    return;
                }

                // Set before launch so that a result without purchases, such as a cancel, can be
                // attributed to this product.
                _lastPurchasedProductId = productId;

                // Exactly one product per flow, using the cached details from
                // queryProductDetailsAsync.
                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = Arrays.asList(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                .setProductDetails(productDetails)
                                .build()
                );

                BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList);

                BillingResult billingResult = _billingClient.launchBillingFlow(getActivity(), billingFlowParamsBuilder.build());
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    logError("purchaseProduct: failed to launch purchase flow for product id - " + productId);
                }
            }
        });
    }

    /**
     * Receives every purchase-flow result. When no purchase list comes back, the failure is
     * attributed to the last launched product id. For example, USER_CANCELED sends
     * {"productId":...,"reason":"UserCancelled"}.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (purchases == null) {
            handlePurchaseFailed(null, _lastPurchasedProductId, billingResult.getResponseCode(), billingResult.getDebugMessage());
            return;
        }

        handlePurchases(purchases, billingResult.getResponseCode(), billingResult.getDebugMessage());
    }

    /**
     * Classifies each purchase by response code and state. A non-OK code fails every product of
     * every purchase with that code. Under OK, PURCHASED reports success, PENDING reports
     * deferred, and any other state fails through the OK branch of handlePurchaseFailed as
     * "TransactionError".
     */
    private void handlePurchases(List<Purchase> purchases, int billingResponseCode, String responseDebugMessage) {
        boolean responseSucceeded = billingResponseCode == BillingClient.BillingResponseCode.OK;

        if (responseSucceeded) {
            logInformation("handlePurchases: response succeeded");
        }

        for (Purchase purchase : purchases) {
            boolean isPurchasePending = purchase.getPurchaseState() == Purchase.PurchaseState.PENDING;
            // "Unknown" here means any state that is neither PURCHASED nor PENDING.
            boolean isPurchaseStateUnknown = purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED && isPurchasePending == false;

            if (responseSucceeded == false || isPurchaseStateUnknown) {
                // A purchase can cover several products, and each one gets its own failure
                // message.
                for (String productId : purchase.getProducts()) {
                    handlePurchaseFailed(purchase, productId, billingResponseCode, responseDebugMessage);
                }
            } else {
                if (isPurchasePending) {
                    handlePurchasePending(purchase);
                } else {
                    handlePurchaseSucceeded(purchase);
                }
            }
        }
    }

    /**
     * Sends one success message per product in the purchase; all of them share the same purchase
     * token, receipt and state.
     */
    private void handlePurchaseSucceeded(Purchase purchase) {
        logInformation("handlePurchaseSucceeded: product - " + purchase.toString());

        for (String productId : purchase.getProducts()) {
            sendMessageToUnity(UNITY_METHOD_NAME_PURCHASE_SUCCESS, serialiseTransaction(purchase, productId));
        }
    }

    /**
     * Unlike success and failure, the deferred payload is the bare product id string, not JSON.
     */
    private void handlePurchasePending(Purchase purchase) {
        logInformation("handlePurchasePending: product - " + purchase.toString());

        for (String productId : purchase.getProducts()) {
            sendMessageToUnity(UNITY_METHOD_NAME_PURCHASE_DEFERRED, productId);
        }
    }

    /**
     * Maps a response code to a failure reason for Unity. OK here means the purchase state was not
     * usable, and that case, like any unlisted code, becomes "TransactionError". ITEM_UNAVAILABLE
     * is reported as "AlreadyOwned", the same reason as ITEM_ALREADY_OWNED. The purchase argument
     * may be null and is only used for logging.
     */
    private void handlePurchaseFailed(Purchase purchase, String productId, int billingResponseCode, String responseDebugMessage) {
        switch (billingResponseCode) {
            case BillingClient.BillingResponseCode.OK: {
                // A null purchase comes from onPurchasesUpdated with no list and an OK code, where
                // only the remembered product id is known.
                if (purchase != null) {
                    logError("handlePurchaseFailed: purchase state is unknown for product - " + purchase.toString());
                } else {
                    logError("handlePurchaseFailed: purchase state is unknown and no product was returned");
                }
                sendMessageToUnity(UNITY_METHOD_NAME_PURCHASE_FAILED, serialiseTransactionFailure(productId, "TransactionError"));
            }
            break;
            case BillingClient.BillingResponseCode.USER_CANCELED: {
                logError("handlePurchaseFailed: user canceled - " + billingResponseCode + " - " + responseDebugMessage);
                sendMessageToUnity(UNITY_METHOD_NAME_PURCHASE_FAILED, serialiseTransactionFailure(productId, "UserCancelled"));
            }
            break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: {
                logError("handlePurchaseFailed: item owned or unavailable - " + billingResponseCode + " - " + responseDebugMessage);
                sendMessageToUnity(UNITY_METHOD_NAME_PURCHASE_FAILED, serialiseTransactionFailure(productId, "AlreadyOwned"));
            }
            break;
            default: {
                logError("handlePurchaseFailed: unexpected error - " + billingResponseCode + " - " + responseDebugMessage);
                sendMessageToUnity(UNITY_METHOD_NAME_PURCHASE_FAILED, serialiseTransactionFailure(productId, "TransactionError"));
            }
            break;
        }
    }

    /**
     * Queries owned in-app purchases and sends a success message for each PURCHASED one, then a
     * final true/false flag. Pending and other states are skipped without any message.
     */
    public void retryAllIncompleteTransactions() {
        logInformation("retryAllIncompleteTransactions");

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_billingClient.isReady() == false) {
                    logInformation("retryAllIncompleteTransactions: connection is not ready - deferring to automatic service reconnection");
                }

                QueryPurchasesParams.Builder queryPurchasesParamsBuilder = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP);

                _billingClient.queryPurchasesAsync(
                        queryPurchasesParamsBuilder.build(),
                        new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {

                                int responseCode = billingResult.getResponseCode();

                                // If the response is null due to an error - send message back with "false".
                                if (billingResult == null) {
                                    logError("retryAllIncompleteTransactions: failed with no response");
                                    sendMessageToUnity(UNITY_METHOD_NAME_TRANSACTIONS_RESTORED, "false");
                                    return;
                                }

                                // An empty purchase list counts as failure, so an account with
                                // nothing owned receives "false" rather than "true".
                                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null || purchases.size() == 0) {
                                    logError("retryAllIncompleteTransactions: failed with response - " + billingResult.getResponseCode());
                                    sendMessageToUnity(UNITY_METHOD_NAME_TRANSACTIONS_RESTORED, "false");
                                    return;
                                }

                                for (Purchase purchase : purchases) {

                                    // only completed purchases are reported
                                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                                        for (String productId : purchase.getProducts()) {
                                            logInformation("retryAllIncompleteTransactions: succeeded for id - " + productId);
                                        }

                                        // Everything has succeeded, send message to Unity to indicate success.
                                        handlePurchaseSucceeded(purchase);
                                    }
                                }
                                // Sent after the per-purchase success messages, so Unity receives
                                // them before this completion flag. The flag is "true" even if no
                                // purchase in the list was PURCHASED.
                                sendMessageToUnity(UNITY_METHOD_NAME_TRANSACTIONS_RESTORED, "true");
                            }
                        });
            }
        });
    }

    /**
     * Finds an owned purchase by purchase token or order id and consumes it. Consuming is how
     * one-time products become purchasable again. Every failure, whether not found, not purchased
     * or consume error, sends the bare transaction id to OnConfirmFailed.
     */
    public void confirmTransaction(final String transactionId) {

        logInformation("confirmTransaction: transaction id - " + transactionId);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_billingClient.isReady() == false) {
                    logInformation("confirmTransaction: connection is not ready - deferring to automatic service reconnection");
                }

                QueryPurchasesParams.Builder queryPurchasesParamsBuilder = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP);

                _billingClient.queryPurchasesAsync(
                        queryPurchasesParamsBuilder.build(),
                        new PurchasesResponseListener() {

                            @Override
                            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                                // The response code is not checked; a failed query yielding no
                                // purchases ends in the not-found branch.
                                Purchase purchase = findPurchaseByTransactionId(transactionId, purchases);
                                if (purchase == null) {
                                    logError("confirmTransaction: failed to find transaction id - " + transactionId);
                                    sendMessageToUnity(UNITY_METHOD_NAME_CONFIRM_FAILED, transactionId);
                                    return;
                                }

                                // Pending purchases are refused, so a deferred transaction cannot
                                // be confirmed until the store reports it as PURCHASED.
                                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                                    logError("confirmTransaction: purchase state is unknown or pending for id - " + transactionId);
                                    sendMessageToUnity(UNITY_METHOD_NAME_CONFIRM_FAILED, transactionId);
                                    return;
                                }


                                // Consumption always uses the matched purchase's token, so callers
                                // may identify the transaction by either token or order id.
                                final ConsumeParams.Builder consumeParamsBuilder = ConsumeParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken());
                                _billingClient.consumeAsync(
                                        consumeParamsBuilder.build(),
                                        new ConsumeResponseListener() {
                                            @Override
                                            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                                                // Success is reported only after the store confirms
                                                // consumption; the transaction id echoed back is the
                                                // one the caller passed, not the token.
                                                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                                    logError("confirmTransaction: failed with response - " + billingResult.getResponseCode() + " - " + billingResult.getDebugMessage());
                                                    sendMessageToUnity(UNITY_METHOD_NAME_CONFIRM_FAILED, transactionId);
                                                    return;
                                                }

                                                logInformation("confirmTransaction: succeeded for transaction id - " + transactionId);
                                                sendMessageToUnity(UNITY_METHOD_NAME_CONFIRM_SUCCESS, transactionId);
                                            }
                                        });

                            }
                        });
            }
        });
    }

    /**
     * Looks up the first owned purchase containing the product id and reports it again.
     * shouldFailSilently suppresses the not-found, pending and unknown-state messages, but a
     * PURCHASED match is always reported as a success.
     */
    public void retryIncompleteTransaction(final String productId, final boolean shouldFailSilently) {

        logInformation("retryIncompleteTransaction: product id - " + productId);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_billingClient.isReady() == false) {
                    logInformation("retryIncompleteTransaction: connection is not ready - deferring to automatic service reconnection");
                }

                QueryPurchasesParams.Builder queryPurchasesParamsBuilder = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP);

                _billingClient.queryPurchasesAsync(
                        queryPurchasesParamsBuilder.build(),
                        new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                                // Only the first purchase containing the id is considered, even if
                                // later ones exist.
                                Purchase purchase = findPurchaseByProductId(productId, purchases);

                                if (purchase == null) {
                                    logInformation("retryIncompleteTransaction: no purchases for id - " + productId);

                                    if (shouldFailSilently) {
                                        logInformation("retryIncompleteTransaction: failing silently for id - " + productId);
                                    } else {
                                        sendMessageToUnity(UNITY_METHOD_NAME_PURCHASE_FAILED, serialiseTransactionFailure(productId, "TransactionError"));
                                    }

                                    return;
                                }

                                // Pending and purchased states are the usable ones; any other
                                // state falls through to the failure handling below.
                                boolean isPurchasePending = purchase.getPurchaseState() == Purchase.PurchaseState.PENDING;
                                boolean isPurchaseSucceededOrPending = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED || isPurchasePending;

                                if (isPurchaseSucceededOrPending) {
                                    if (isPurchasePending) {
                                        // When silent, a pending purchase sends nothing to Unity,
                                        // so no deferred callback fires.
                                        if (shouldFailSilently) {
                                            logInformation("retryIncompleteTransaction: pending silently for id - " + productId);
                                        } else {
                                            handlePurchasePending(purchase);
                                        }
                                        return;
                                    }
                                    // A success is sent even when silent, since it carries a
                                    // completed receipt.
                                    logInformation("retryIncompleteTransaction: succeeded from local cache for id - " + productId);
                                    handlePurchaseSucceeded(purchase);
                                    return;
                                }

                                if (shouldFailSilently) {
                                    logInformation("retryIncompleteTransaction: failing silently for id - " + productId);
                                } else {
                                    // OK reaches the unknown-state branch of handlePurchaseFailed,
                                    // which reports the product as failed with reason
                                    // "TransactionError", logging the purchase itself.
                                    handlePurchaseFailed(purchase, productId, BillingClient.BillingResponseCode.OK, "");
                                }

                            }
                        });
            }
        });
    }

    /**
     * Finds an owned purchase by token or order id and sends its receipt object to Unity. An empty
     * string is the failure signal, for both not found and not PURCHASED.
     */
    public void refreshTransactionReceipt(final String transactionId) {

        logInformation("refreshTransactionReceipt: transaction id - " + transactionId);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_billingClient.isReady() == false) {
                    logInformation("refreshTransactionReceipt: connection is not ready - deferring to automatic service reconnection");
                }

                QueryPurchasesParams.Builder queryPurchasesParamsBuilder = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP);

                _billingClient.queryPurchasesAsync(
                        queryPurchasesParamsBuilder.build(),
                        new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                                Purchase purchase = findPurchaseByTransactionId(transactionId, purchases);

                                if (purchase == null) {
                                    logInformation("refreshTransactionReceipt: failed to find id - " + transactionId);
                                    // An empty payload, not a JSON object, tells Unity the receipt
                                    // could not be produced.
                                    sendMessageToUnity(UNITY_METHOD_NAME_TRANSACTION_RECEIPT_REFRESH, "");
                                    return;
                                }

                                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                                    logInformation("refreshTransactionReceipt: purchase state is unknown or pending for id - " + transactionId);
                                    sendMessageToUnity(UNITY_METHOD_NAME_TRANSACTION_RECEIPT_REFRESH, "");
                                    return;
                                }

                                logInformation("refreshTransactionReceipt: succeeded for id - " + transactionId);
                                // The payload is {"json":...,"signature":...}, where json is the
                                // store's original purchase JSON text.
                                sendMessageToUnity(UNITY_METHOD_NAME_TRANSACTION_RECEIPT_REFRESH, encodeReceipt(purchase.getOriginalJson(), purchase.getSignature()));
                            }
                        });
            }
        });
    }

    /**
     * Returns the first purchase whose token, or non-null order id, equals the given id. An empty
     * or null list returns null, and so does no match.
     */
    private Purchase findPurchaseByTransactionId(String transactionId, List<Purchase> purchases) {
        if (purchases == null || purchases.size() <= 0) {
            return null;
        }
        for (Purchase purchase : purchases) {
            // pending purchases have no order id yet
            if (purchase.getPurchaseToken().equals(transactionId) || (purchase.getOrderId() != null && purchase.getOrderId().equals(transactionId))) {
                return purchase;
            }
        }
        return null;
    }

    /**
     * Returns the first purchase whose product list contains the id, so a multi-product purchase
     * matches on any of its products. An empty or null list returns null.
     */
    private Purchase findPurchaseByProductId(String productId, List<Purchase> purchases) {
        if (purchases == null || purchases.size() <= 0) {
            return null;
        }
        for (Purchase purchase : purchases) {
            List<String> purchaseProductsList = purchase.getProducts();
            if (purchaseProductsList.contains(productId)) {
                return purchase;
            }
        }
        return null;
    }

    /**
     * Builds {"code":...,"message":...} for product-list failures; if a put fails, the partly
     * filled object is still returned.
     */
    private String serialiseFailedToRetriveProductsError(String errorCode, String errorDetail) {
        JSONObject value = new JSONObject();
        try {
            value.put("code", errorCode);
            value.put("message", errorDetail);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return value.toString();
    }

    /**
     * Pairs the store's original purchase JSON with its signature. Both are kept as strings, so
     * the embedded purchase JSON is escaped inside this object.
     */
    private String encodeReceipt(String json, String signature) {
        JSONObject value = new JSONObject();

        try {
            value.put("json", json);
            value.put("signature", signature);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return value.toString();
    }

    /**
     * The receipt is added as a string holding the encoded receipt object, not as a nested object.
     * transactionId is the purchase token, not the order id, and state is the numeric purchase
     * state.
     */
    private String serialiseTransaction(Purchase purchase, String productId) {
        JSONObject value = new JSONObject();

        try {
            value.put("productId", productId);
            value.put("receipt", encodeReceipt(purchase.getOriginalJson(), purchase.getSignature()));
            value.put("transactionId", purchase.getPurchaseToken());
            value.put("state", purchase.getPurchaseState());
            value.put("partnerTrackingId", _partnerTrackingId);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return value.toString();
    }

    /**
     * Builds {"productId":...,"reason":...}; productId may be null when no purchase has been
     * launched yet.
     */
    private String serialiseTransactionFailure(String productId, String reason) {
        JSONObject value = new JSONObject();

        try {
            value.put("productId", productId);
            value.put("reason", reason);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return value.toString();
    }

    /**
     * Reads the static currentActivity field afresh on every call, so it follows whichever
     * activity Unity currently holds. The get argument is ignored for a static field. Returns null
     * when the field was never found, could not be read, or holds null.
     */
    private Activity getActivity() {
        if (_unityPlayerActivityField != null) {
            try {
                Activity activity = (Activity) _unityPlayerActivityField.get(_unityPlayerClass);

                if (activity == null) {
                    logError("Something has gone terribly wrong. The Unity Activity does not exist. This could be due to a low memory situation");
                }

                return activity;
            } catch (Exception e) // IllegalAccessException and NullPointerException
            {
                logError("Error getting currentActivity: " + e.getMessage());
                return null;
            }
        } else {
            // _unityPlayerActivityField not found
            return null;
        }
    }

    /**
     * A null message becomes an empty string. The send method is static, hence the null receiver.
     * Reflection errors during the call are logged and swallowed, so a lost message never throws
     * back into billing callbacks.
     */
    private void sendMessageToUnity(String methodName, String message) {
        if (message == null) {
            message = "";
        }

        if (_unitySendMessageMethod != null) {
            try {
                logInformation("sendMessageToUnity: " + methodName + " , " + message);
                _unitySendMessageMethod.invoke(null, UNITY_GAMEOBJECT_NAME, methodName, message);
            } catch (Exception e) // NullPointerException, IllegalAccessException, and
            // InvocationTargetException
            {
                logError("sendMessageToUnity: could not find UnitySendMessage method: " + e.getMessage());
            }
        } else {
            // Without the Unity bridge, each message is shown as a long toast and logged as an
            // error instead of being delivered.
            Toast.makeText(getActivity(), "UnitySendMessage:\n" + methodName + "\n" + message, Toast.LENGTH_LONG).show();

            logError("sendMessageToUnity: " + UNITY_GAMEOBJECT_NAME + ", " + methodName + ", " + message);
        }
    }

    /**
     * Both log helpers use the same tag, so one filter shows this plugin's info and error lines
     * together.
     */
    private void logInformation(String message) {
        Log.i("GooglePlayBillingPlugin", message);
    }

    private void logError(String error) {
        Log.e("GooglePlayBillingPlugin", error);
    }
}
