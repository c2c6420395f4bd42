/*
 * Tests BillingDataSource with the Play Billing client replaced by Mockito mocks. Each test gets a
 * new singleton whose purchase and consume listeners record into lists. Tests drive it by invoking
 * the listeners it registered, such as the purchases-updated listener and the setup listener, as
 * the store would. Static factories (BillingClient.newBuilder and the BillingFlowParams builders)
 * are mocked only inside try-with-resources scopes, so anything that calls them must run inside
 * those scopes. The last test uses the real client under Robolectric.
 */
package com.mellaren.of.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.RETURNS_SELF;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;

@RunWith(RobolectricTestRunner.class)
public class BillingDataSourceTest {
    private final List<Purchase> reported = new ArrayList<>();
    /**
     * Purchases handed to the purchase listener in order, including the null that a canceled
     * update produces, and purchases handed to the consume listener.
     */
    private final List<Purchase> consumed = new ArrayList<>();
    private BillingDataSource billing;
    private BillingClient.Builder builder;
    private BillingClient client;

    @Before
    public void setUp() throws Exception {
        // The instance is made inside mockClient so that its BillingClient.newBuilder call gets
        // the mocked builder. build() on that builder then returns the same client the instance
        // holds, which the tests stub and verify.
        builder = mockClient(() -> billing = BillingDataSource.getInstance(RuntimeEnvironment.getApplication(),
                (result, purchase) -> reported.add(purchase), (result, purchase) -> consumed.add(purchase)));
        client = builder.build();
    }

    /**
     * Runs create, which makes the game's BillingDataSource, with a mocked store in place of the real
     * client (ready, supporting product details): the builder that it used, whose build() gives that store.
     */
    public static BillingClient.Builder mockClient(Runnable create) throws Exception {
        // getInstance keeps one instance in a static field, so without clearing it a test would
        // get an earlier test's object, with that test's listeners and client.
        forgetInstance();
        BillingClient client = mock(BillingClient.class);
        when(client.isReady()).thenReturn(true);
        // Answers as a connected store that supports product details.
        when(client.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS)).thenReturn(result(BillingClient.BillingResponseCode.OK));
        // RETURNS_SELF makes every chained setter return the builder, so whatever setters the code
        // calls, the chain ends at this build().
        BillingClient.Builder builder = mock(BillingClient.Builder.class, RETURNS_SELF);
        when(builder.build()).thenReturn(client);
        // The static mock closes when the block ends, so newBuilder is intercepted only while
        // create runs; the returned builder is an ordinary mock and keeps answering afterwards.
        try (MockedStatic<BillingClient> clients = mockStatic(BillingClient.class)) {
            clients.when(() -> BillingClient.newBuilder(any())).thenReturn(builder);
            create.run();
        }
        return builder;
    }

    /** The next getInstance makes a new one, as a new process does. */
    private static void forgetInstance() throws ReflectiveOperationException {
        // Reaches the private static field by its name, sInstance; renaming that field breaks
        // every test here.
        Field instance = BillingDataSource.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static BillingResult result(int code) {
        // A BillingResult with only the given response code set.
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    public static Purchase purchase(String productId, boolean acknowledged) throws Exception {
        // Builds a real Purchase from JSON in the purchased state. The token is derived from the
        // id, so purchase("ctw_gold_1", false) has the token "token-ctw_gold_1", which is the
        // token the consume test answers with.
        return new Purchase("{\"productId\":\"" + productId + "\",\"purchaseToken\":\"token-" + productId
                + "\",\"purchaseState\":1,\"acknowledged\":" + acknowledged + "}", "signature");
    }

    private void storeReturns(ProductDetails... details) {
        // Any product details query is answered at once, before queryProductDetailsAsync returns,
        // with OK and all the given details as found; the listener is the call's second argument.
        doAnswer(call -> {
            ((ProductDetailsResponseListener) call.getArgument(1)).onProductDetailsResponse(
                    result(BillingClient.BillingResponseCode.OK),
                    QueryProductDetailsResult.create(Arrays.asList(details), Collections.emptyList()));
            return null;
        }).when(client).queryProductDetailsAsync(any(), any());
    }

    private static ProductDetails details(String productId, String type) {
        ProductDetails details = mock(ProductDetails.class);
        when(details.getProductId()).thenReturn(productId);
        when(details.getProductType()).thenReturn(type);
        return details;
    }

    /**
     * Captures the listener the instance registered on the builder; verify requires exactly one
     * setListener call.
     */
    private void purchasesUpdated(int code, List<Purchase> purchases) {
        ArgumentCaptor<PurchasesUpdatedListener> updates = ArgumentCaptor.forClass(PurchasesUpdatedListener.class);
        verify(builder).setListener(updates.capture());
        updates.getValue().onPurchasesUpdated(result(code), purchases);
    }

    /** Launches the flow with its builders mocked, and hands them to check. */
    private void launch(Activity activity, String productId, String type,
                        BiConsumer<BillingFlowParams.Builder, BillingFlowParams.ProductDetailsParams.Builder> check) {
        // Both params builders return themselves from every setter so the test can verify what was
        // set, and product.build() is stubbed so it returns a params object rather than null.
        BillingFlowParams.Builder flow = mock(BillingFlowParams.Builder.class, RETURNS_SELF);
        BillingFlowParams.ProductDetailsParams.Builder product =
                mock(BillingFlowParams.ProductDetailsParams.Builder.class, RETURNS_SELF);
        when(product.build()).thenReturn(mock(BillingFlowParams.ProductDetailsParams.class));
        try (MockedStatic<BillingFlowParams> flows = mockStatic(BillingFlowParams.class);
             MockedStatic<BillingFlowParams.ProductDetailsParams> products =
                     mockStatic(BillingFlowParams.ProductDetailsParams.class)) {
            flows.when(BillingFlowParams::newBuilder).thenReturn(flow);
            products.when(BillingFlowParams.ProductDetailsParams::newBuilder).thenReturn(product);
            // The last three arguments are "goods-7", "42" and "s1". From them the first test
            // expects the account id "s1_42" (the last argument and the one before it, joined by
            // an underscore) and the profile id "goods-7".
            billing.launchBillingFlow(activity, productId, type, "goods-7", "42", "s1");
            // The check runs inside the scope, while the static builders are still mocked.
            check.accept(flow, product);
        }
    }

    @Test
    public void launchesTheFlowForTheMatchingProductOnlyWithAccountAndProfileIds() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // The requested id is second in the returned list, so choosing the first entry would fail
        // the id check.
        storeReturns(details("ctw_gold_2", BillingClient.ProductType.INAPP),
                details("ctw_gold_1", BillingClient.ProductType.INAPP));
        launch(activity, "ctw_gold_1", BillingClient.ProductType.INAPP, (flow, product) -> {
            ArgumentCaptor<ProductDetails> chosen = ArgumentCaptor.forClass(ProductDetails.class);
            verify(product).setProductDetails(chosen.capture());
            assertEquals("ctw_gold_1", chosen.getValue().getProductId());
            // A one-time product gets no offer token.
            verify(product, never()).setOfferToken(any());
            verify(flow).setObfuscatedAccountId("s1_42");
            verify(flow).setObfuscatedProfileId("goods-7");
        });
        // This id is not among the details the store returned; the single launchBillingFlow
        // verified below shows this launch never reached the client.
        launch(activity, "ctw_gold_9", BillingClient.ProductType.INAPP, (flow, product) -> { });
        verify(client).launchBillingFlow(eq(activity), any());
    }

    @Test
    public void aSubscriptionFlowUsesTheFirstOfferToken() {
        ProductDetails card = details("ctw_card_2", BillingClient.ProductType.SUBS);
        ProductDetails.SubscriptionOfferDetails first = mock(ProductDetails.SubscriptionOfferDetails.class);
        ProductDetails.SubscriptionOfferDetails second = mock(ProductDetails.SubscriptionOfferDetails.class);
        when(first.getOfferToken()).thenReturn("offer-1");
        when(second.getOfferToken()).thenReturn("offer-2");
        // Two offers; the flow must take "offer-1", the first in list order.
        when(card.getSubscriptionOfferDetails()).thenReturn(Arrays.asList(first, second));
        storeReturns(card);
        launch(null, "ctw_card_2", BillingClient.ProductType.SUBS,
                (flow, product) -> verify(product).setOfferToken("offer-1"));
    }

    @Test
    public void purchaseResults() throws Exception {
        // Acknowledgements succeed at once, as if the store answered OK.
        doAnswer(call -> {
            ((AcknowledgePurchaseResponseListener) call.getArgument(1))
                    .onAcknowledgePurchaseResponse(result(BillingClient.BillingResponseCode.OK));
            return null;
        }).when(client).acknowledgePurchase(any(), any());
        Purchase gold = purchase("ctw_gold_1", false);
        Purchase card = purchase("ctw_card_2", false);

        // Both purchases are unacknowledged, yet exactly one acknowledgePurchase call is expected,
        // and both purchases are still reported in arrival order.
        purchasesUpdated(BillingClient.BillingResponseCode.OK, Arrays.asList(gold, card));
        verify(client).acknowledgePurchase(any(), any());
        assertEquals(Arrays.asList(gold, card), reported);

        reported.clear();
        // A canceled update with no list still reaches the purchase listener once, with a null
        // purchase, and shows a toast.
        purchasesUpdated(BillingClient.BillingResponseCode.USER_CANCELED, null);
        assertEquals(Collections.singletonList(null), reported);
        assertEquals("User canceled the purchase", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void consumeReachesTheListenerOnOkOnly() throws Exception {
        Purchase gold = purchase("ctw_gold_1", false);
        ArgumentCaptor<ConsumeResponseListener> listener = ArgumentCaptor.forClass(ConsumeResponseListener.class);
        // The consume callback is captured, then invoked twice by hand: first with ERROR, then
        // with OK.
        billing.consumePurchase(gold);
        verify(client).consumeAsync(any(), listener.capture());

        // A failed consume does not reach the consume listener.
        listener.getValue().onConsumeResponse(result(BillingClient.BillingResponseCode.ERROR), "token-ctw_gold_1");
        assertTrue(consumed.isEmpty());
        listener.getValue().onConsumeResponse(result(BillingClient.BillingResponseCode.OK), "token-ctw_gold_1");
        // The OK answer delivers the Purchase that was passed to consumePurchase.
        assertEquals(Collections.singletonList(gold), consumed);
    }

    @Test
    public void pricesComeFromTheCacheFilledOnceSetupAnswersOk() throws Exception {
        ProductDetails gold = details("ctw_gold_1", BillingClient.ProductType.INAPP);
        ProductDetails.OneTimePurchaseOfferDetails offer = mock(ProductDetails.OneTimePurchaseOfferDetails.class);
        when(offer.getFormattedPrice()).thenReturn("$0.99");
        when(offer.getPriceCurrencyCode()).thenReturn("USD");
        when(gold.getOneTimePurchaseOfferDetails()).thenReturn(offer);
        storeReturns(gold);
        // Before setup has answered, no query has filled the cache, so the price is the empty
        // string even though the store would answer.
        assertEquals("", billing.getPriceByProductId("ctw_gold_1"));

        ArgumentCaptor<BillingClientStateListener> setup = ArgumentCaptor.forClass(BillingClientStateListener.class);
        verify(client).startConnection(setup.capture());
        // Setup finishing with OK leads to the details query, which storeReturns answers
        // synchronously, so the cache is filled when this call returns.
        setup.getValue().onBillingSetupFinished(result(BillingClient.BillingResponseCode.OK));

        assertEquals("$0.99", billing.getPriceByProductId("ctw_gold_1"));
        assertEquals("USD", billing.getPriceCurrencyCodeByProductId("ctw_gold_1"));
        // A longer id that shares the "ctw_gold_1" prefix still finds nothing, so the lookup is by
        // exact id.
        assertEquals("", billing.getPriceByProductId("ctw_gold_12"));
    }

    @Test
    public void theRealClientAnswersUnpaid() throws Exception {
        // No mockClient here: the instance builds a real BillingClient and has no consume
        // listener.
        forgetInstance();
        billing = BillingDataSource.getInstance(RuntimeEnvironment.getApplication(),
                (result, purchase) -> reported.add(purchase), null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        billing.launchBillingFlow(activity, "ctw_gold_1", BillingClient.ProductType.INAPP, "g", "1", "s");
        billing.queryPurchasesAsync(BillingClient.ProductType.INAPP);
        // Neither launching nor querying starts an activity or reports a purchase, and no price is
        // cached.
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
        assertTrue(reported.isEmpty());
        assertEquals("", billing.getPriceByProductId("ctw_gold_1"));
    }
}
