/*
 * Wraps one Play Billing client for the whole app: building it connects to the store and, once
 * setup answers OK, caches product details for every id in INAPP_SKUS so prices can be read later
 * without a query. A purchase starts with launchBillingFlow, which queries that one product again
 * and opens the store sheet. The store's answer arrives in purchasesUpdatedListener, which tags
 * each purchase as in-app or subscription by its first product id and hands it to consumeGoods.
 * In-app purchases go straight to mPurchaseListener, while subscriptions are acknowledged first
 * when needed. Consuming is a separate call, consumePurchase, whose success goes to
 * mConsumeListener, and queryPurchasesAsync replays owned purchases of one type down the same
 * consumeGoods path.
 */
package com.mellaren.of.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import androidx.lifecycle.LifecycleObserver;

import com.android.billingclient.api.AcknowledgePurchaseParams;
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
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds a single BillingClient for the whole app. Purchase results go to mPurchaseListener, and
 * mConsumeListener hears only about consumes that succeeded.
 */
public class BillingDataSource implements LifecycleObserver {
    /**
     * Single shared instance; volatile so the double-checked creation in getInstance hands other
     * threads a fully built object.
     */
    private volatile static BillingDataSource sInstance;
    private static final String TAG = "NEWBILLING";
    /**
     * Stays null until initGooglePay runs in the constructor; isReady treats null as not ready.
     */
    private BillingClient billingClient = null;
    /**
     * Always the application context, so the long-lived singleton keeps no Activity alive.
     */
    Context mContext;
    OnConsumeFinishedListener mConsumeListener;
    /**
     * Called for in-app purchases as they arrive, for subscriptions after acknowledgement or when
     * already acknowledged, and with a null purchase on every non-OK store update.
     */
    OnBillingPurchaseFinishedListener mPurchaseListener;

    /**
     * Receives purchases that still need to be granted; purchase is null when the store update
     * failed, so implementations must check it before use.
     */
    public interface OnBillingPurchaseFinishedListener {
        void onBillingPurchaseFinished(BillingResult billingResult, Purchase purchase);
    }

    /**
     * Hears only consumes the store answered OK for; a failed consume calls nothing.
     */
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(BillingResult result, Purchase purchase);
    }

    static final String SKU_GOLD_1 = "ctw_gold_1";
    static final String SKU_GOLD_2 = "ctw_gold_2";
    static final String SKU_GOLD_3 = "ctw_gold_3";
    static final String SKU_GOLD_4 = "ctw_gold_4";
    static final String SKU_GOLD_5 = "ctw_gold_5";
    static final String SKU_GOLD_6 = "ctw_gold_6";
    static final String SKU_GOLD_8 = "ctw_gold_8";
    static final String SKU_GOLD_11 = "ctw_gold_11";
    static final String SKU_GOLD_12 = "ctw_gold_12";
    static final String SKU_GOLD_13 = "ctw_gold_13";

    static final String SKU_PROME_CODE_1 = "ctw_gold_101";
    static final String SKU_PROME_CODE_2 = "ctw_gold_102";
    static final String SKU_PROME_CODE_3 = "ctw_gold_103";
    static final String SKU_PROME_CODE_4 = "ctw_gold_106";
    static final String SKU_PROME_CODE_5 = "ctw_gold_107";
    static final String SKU_PROME_CODE_6 = "ctw_gold_108";
    static final String SKU_PROME_CODE_7 = "ctw_gold_109";
    static final String SKU_PROME_CODE_8 = "ctw_gold_110";
    static final String SKU_PROME_CODE_9 = "ctw_gold_111";
    static final String SKU_PROME_CODE_10 = "ctw_gold_112";
    static final String SKU_PROME_CODE_11 = "ctw_gold_113";

    static final String SKU_SHOW_CODE_1 = "ctw_show_1";
    static final String SKU_SHOW_CODE_2 = "ctw_show_2";
    static final String SKU_SHOW_CODE_3 = "ctw_show_3";
    static final String SKU_SHOW_CODE_4 = "ctw_show_4";
    static final String SKU_SHOW_CODE_5 = "ctw_show_5";
    static final String SKU_SHOW_CODE_6 = "ctw_show_6";
    static final String SKU_SHOW_CODE_7 = "ctw_show_7";
    static final String SKU_SHOW_CODE_8 = "ctw_show_8";


    /**
     * The 27 ids queried for prices at setup, all as one-time products; an id not in this list
     * never gets a cached price, so getPriceByProductId returns an empty string for it.
     */
    static final String[] INAPP_SKUS = {
            SKU_GOLD_1, SKU_GOLD_2, SKU_GOLD_3, SKU_GOLD_4, SKU_GOLD_5, SKU_GOLD_6, SKU_GOLD_8, SKU_GOLD_11,
            SKU_PROME_CODE_1, SKU_PROME_CODE_2, SKU_PROME_CODE_3, SKU_PROME_CODE_4, SKU_PROME_CODE_5,
            SKU_PROME_CODE_6, SKU_PROME_CODE_7, SKU_PROME_CODE_8, SKU_PROME_CODE_9, SKU_PROME_CODE_10,
            SKU_PROME_CODE_11, SKU_SHOW_CODE_1, SKU_SHOW_CODE_2, SKU_SHOW_CODE_3, SKU_SHOW_CODE_4,
            SKU_SHOW_CODE_5, SKU_SHOW_CODE_6, SKU_SHOW_CODE_7, SKU_SHOW_CODE_8
    };

    /**
     * Product ids that onPurchasesUpdated routes to the subscription path; a purchase whose first
     * product id is anything else is handled as in-app.
     */
    static final String[] SUBSCRIPTION_SKUS = {"ctw_card_2"};

    /**
     * Private so instances come only from getInstance; the store connection starts at once, before
     * any caller can ask for a price.
     */
    private BillingDataSource(Context context, OnBillingPurchaseFinishedListener purchaseListener, OnConsumeFinishedListener consumeListener) {
        mPurchaseListener = purchaseListener;
        mConsumeListener = consumeListener;
        mContext = context.getApplicationContext();
        initGooglePay();
    }

    /**
     * Creates the instance on the first call only; later calls return it unchanged and ignore
     * their context and listeners, so the listeners given first stay in effect for the life of the
     * process.
     */
    public static BillingDataSource getInstance(Context context, OnBillingPurchaseFinishedListener purchaseListener, OnConsumeFinishedListener consumeListener) {
        if (sInstance == null) {
            synchronized (BillingDataSource.class) {
                if (sInstance == null)
                    sInstance = new BillingDataSource(context, purchaseListener, consumeListener);
            }
        }
        return sInstance;
    }


    private void initGooglePay() {
        // Pending one-time purchases are allowed and automatic service reconnection is on;
        // onBillingServiceDisconnected below does nothing itself.
        billingClient = BillingClient.newBuilder(mContext)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases(
                        PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
                )
                .enableAutoServiceReconnection()
                .build();
        if (billingClient != null) {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // The setup result is not stored. Every request path checks isReady() itself
                    // before it does anything; a setup that answers OK fills the price cache.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        setSkuDetailsInfo();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
    }

    /**
     * Price cache keyed by product id, written only by setSkuDetailsInfo from the billing
     * callback; it stays empty until the first successful query.
     */
    private final Map<String, ProductDetails> skuDetailsMap = new HashMap<>();

    /**
     * Asks for all of INAPP_SKUS in one query as INAPP products; the reply comes later on a
     * callback, so prices read before it arrives come back empty.
     */
    private void setSkuDetailsInfo() {
        // isReady must run first, because isSupport calls billingClient directly and would fail on
        // a null client.
        if (isReady() && isSupport()) {
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            for (String sku : INAPP_SKUS) {
                QueryProductDetailsParams.Product product =
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(sku)
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build();
                productList.add(product);
            }
            QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(productList).build();

            billingClient.queryProductDetailsAsync(
                    params,
                    new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
                            Log.d(TAG, "onProductDetailsResponse()8.0 code=" + billingResult.getResponseCode());

                            List<ProductDetails> details = queryProductDetailsResult.getProductDetailsList();
                            // Entries are only added or replaced; a failed or empty reply leaves
                            // the earlier cache as it was.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !details.isEmpty()) {
                                for (ProductDetails detail : details) {
                                    skuDetailsMap.put(detail.getProductId(), detail);
                                }
                            }
                        }
                    }
            );
        }
    }

    public boolean isReady() {
        return billingClient != null && billingClient.isReady();
    }

    /**
     * Checks the PRODUCT_DETAILS feature; callers test isReady before this because it uses
     * billingClient without a null check.
     */
    public boolean isSupport() {
        BillingResult billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
        return (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK);
    }

    /**
     * Queries one product fresh instead of using the cache, then opens the purchase sheet from the
     * callback. Example: serverId "s1" and uid "42" give roleid "s1_42", sent as the account id,
     * while goodsOID is sent as the profile id.
     */
    public void launchBillingFlow(Activity activity, String productId, String type, String goodsOID, String uid, String serverId) {
        String roleid = serverId + "_" + uid;
        // When the client is not ready or the feature is missing, nothing happens and no listener
        // is called, so the caller gets no error.
        if (isReady() && isSupport()) {
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(type)
                    .build());
            QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
            billingClient.queryProductDetailsAsync(
                    params,
                    new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
                            Log.d(TAG, "onProductDetailsResponse()8.0 code=" + billingResult.getResponseCode());

                            List<ProductDetails> details = queryProductDetailsResult.getProductDetailsList();
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !details.isEmpty()) {
                                for (ProductDetails detail : details) {
                                    // Only the detail whose id equals productId starts a flow.
                                    if (productId.equals(detail.getProductId())) {
                                        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList;
                                        // type must be the same ProductType string given to the
                                        // query; a subscription flow needs an offer token, taken
                                        // here from the first offer.
                                        if (type.equals(BillingClient.ProductType.SUBS)) {
                                            //订阅
                                            ProductDetails.SubscriptionOfferDetails data = detail.getSubscriptionOfferDetails().get(0);
                                            String offerToken = data.getOfferToken();
                                            productDetailsParamsList =
                                                    ImmutableList.of(
                                                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                                                    .setProductDetails(detail)
                                                                    .setOfferToken(offerToken)
                                                                    .build()
                                                    );
                                        } else {
                                            //非订阅
                                            productDetailsParamsList = ImmutableList.of(
                                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                                            .setProductDetails(detail)
                                                            .build()
                                            );
                                        }


                                        BillingFlowParams params = BillingFlowParams.newBuilder()
                                                .setProductDetailsParamsList(productDetailsParamsList)
                                                .setObfuscatedAccountId(roleid)
                                                .setObfuscatedProfileId(goodsOID)
                                                .build();
                                        // The launch result is not read here; the outcome arrives
                                        // later in purchasesUpdatedListener.
                                        billingClient.launchBillingFlow(activity, params);
                                    }
                                }
                            }
                        }
                    }
            );
        }
    }

    /**
     * Fetches the purchases the store still lists for productType and sends each through
     * consumeGoods with that same type, so ungranted in-app items reach mPurchaseListener again
     * and subscriptions go through acknowledgement. A non-OK reply or an empty list calls no
     * listener.
     */
    public void queryPurchasesAsync(String productType) {
        if (!isReady())
            return;
        if (!isSupport())
            return;
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(productType).build(),
                (billingResult, purchases) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if (purchases != null && purchases.size() > 0) {
                            for (Purchase purchase : purchases) {
                                consumeGoods(billingResult, purchase, productType);
                            }
                        }
                    }
                }
        );
    }

    /**
     * Routes by productType: INAPP goes to mPurchaseListener as it is, with no state check or
     * consume here; any other type, SUBS included, goes to consumeSubscribeGoods. A null purchase
     * is dropped without a callback.
     */
    public void consumeGoods(BillingResult billingResult, Purchase purchase, String productType) {
        if (purchase == null) {
            return;
        }
        if (BillingClient.ProductType.INAPP.equals(productType)) {
            if (mPurchaseListener != null) {
                mPurchaseListener.onBillingPurchaseFinished(billingResult, purchase);
            }
        } else {
            consumeSubscribeGoods(purchase, billingResult);
        }
    }

    /**
     * Store callback for the client built in initGooglePay; every purchase result from
     * launchBillingFlow lands here.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            String msg = "";
            int responseCode = billingResult.getResponseCode();
            switch (responseCode) {
                // On OK each non-null purchase is sorted by its first product id. Example: a
                // purchase of ctw_card_2 matches SUBSCRIPTION_SKUS and goes to acknowledgement,
                // while ctw_gold_3 stays INAPP and goes straight to mPurchaseListener.
                case BillingClient.BillingResponseCode.OK: {
                    if (purchases != null) {
                        for (Purchase purchase : purchases) {
                            if (purchase != null) {
                                String strProductType = BillingClient.ProductType.INAPP;
                                for (String subscription : BillingDataSource.SUBSCRIPTION_SKUS) {
                                    if (subscription.equals(purchase.getProducts().get(0))) {
                                        strProductType = BillingClient.ProductType.SUBS;
                                        break;
                                    }
                                }
                                consumeGoods(billingResult, purchase, strProductType);
                            }
                        }
                    }
                }
                break;
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: {
                    msg = "The user already owns this item";
                }
                break;
                case BillingClient.BillingResponseCode.USER_CANCELED: {
                    msg = "User canceled the purchase";
                }
                break;
                case BillingClient.BillingResponseCode.DEVELOPER_ERROR: {
                    msg = "Developer error means that Google Play does not recognize the configuration. If you are just getting started, make sure you have configured the application correctly in the Google Play Console. The SKU product ID must match and the APK you are using must be signed with release keys.";
                }
                break;
                default: {
                    msg = "BillingResult [" + billingResult.getResponseCode() + "]: " + billingResult.getDebugMessage();
                }
                break;
            }
            // Every non-OK code, a user cancel included, shows the message as a short toast and
            // reports a null purchase to mPurchaseListener.
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                if (mPurchaseListener != null) {
                    mPurchaseListener.onBillingPurchaseFinished(billingResult, null);
                }
            }
            // Logged at error level for every code; on OK msg is still the empty string.
            Log.e(TAG, msg);
        }
    };

    /**
     * Maps a response code to its constant name for messages; a code not listed gives OtherError!
     * with the number inside brackets.
     */
    private String getErrCodeString(int errCode) {
        switch (errCode) {
            case BillingClient.BillingResponseCode.OK: {
                return "OK";
            }
            case BillingClient.BillingResponseCode.USER_CANCELED: {
                return "USER_CANCELED";
            }
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE: {
                return "SERVICE_UNAVAILABLE";
            }
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT: {
                return "SERVICE_TIMEOUT";
            }
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE: {
                return "BILLING_UNAVAILABLE";
            }
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR: {
                return "DEVELOPER_ERROR";
            }
            case BillingClient.BillingResponseCode.ERROR: {
                return "ERROR";
            }
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED: {
                return "FEATURE_NOT_SUPPORTED";
            }
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: {
                return "ITEM_ALREADY_OWNED";
            }
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED: {
                return "ITEM_NOT_OWNED";
            }
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE: {
                return "ITEM_UNAVAILABLE";
            }
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED: {
                return "SERVICE_DISCONNECTED";
            }
            default: {
                return "OtherError! [errCode=" + errCode + "]";
            }
        }
    }

    //消耗商品
    public void consumePurchase(Purchase purchase) {
        // Consuming makes a one-time product buyable again. Only an OK result reaches
        // mConsumeListener, and the purchase reported is the one passed in, not looked up again.
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        ConsumeResponseListener listener = (billingResult, purchaseToken) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (mConsumeListener != null)
                    mConsumeListener.onConsumeFinished(billingResult, purchase);
            }
        };
        // With a null client nothing is sent and no listener fires.
        if (billingClient != null)
            billingClient.consumeAsync(consumeParams, listener);
    }

    //处理订阅商品
    public void consumeSubscribeGoods(Purchase purchase, BillingResult billingResult) {
        // Only PURCHASED subscriptions are handled; a pending or other state returns with no
        // callback.
        if (purchase != null) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // An unacknowledged subscription is acknowledged first and reported with the
                // acknowledge result only when that result is OK; an already acknowledged one is
                // reported at once with the caller's result, which is how queryPurchasesAsync
                // delivers it again.
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    // Uses billingClient without a null check, so it relies on the client built in
                    // the constructor.
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult1 -> {
                        if (billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (mPurchaseListener != null) {
                                mPurchaseListener.onBillingPurchaseFinished(billingResult1, purchase);
                            }
                        }
                    });
                } else {// 补发商品
                    if (mPurchaseListener != null) {
                        mPurchaseListener.onBillingPurchaseFinished(billingResult, purchase);
                    }
                }
            }
        }
    }

    /**
     * Reads only the cache filled by setSkuDetailsInfo; returns an empty string when the id was
     * never cached, is not INAPP, or has no one-time offer. Otherwise it gives the store's display
     * price, currency sign included.
     */
    public final String getPriceByProductId(String productId) {
        String price = "";
        ProductDetails skuDetails = skuDetailsMap.get(productId);
        if (skuDetails != null && BillingClient.ProductType.INAPP.equals(skuDetails.getProductType())) {
            if (skuDetails.getOneTimePurchaseOfferDetails() != null) {
                price = skuDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
            }
        }
        return price;
    }

    /**
     * Same lookup and empty-string rules as getPriceByProductId, giving the ISO 4217 currency code
     * of the one-time offer instead.
     */
    public final String getPriceCurrencyCodeByProductId(String productId) {
        String currencyCode = "";
        ProductDetails skuDetails = skuDetailsMap.get(productId);
        if (skuDetails != null && BillingClient.ProductType.INAPP.equals(skuDetails.getProductType())) {
            if (skuDetails.getOneTimePurchaseOfferDetails() != null) {
                currencyCode = skuDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
            }
        }
        return currencyCode;
    }

}
