/* Stand-in for Google Play Billing 3.x (com.android.billingclient:billing), which no registry here serves: only the members the app calls. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A store that answers unpaid: it connects, knows the app's three products with their prices and
 * holds no purchase; a purchase flow ends with none. Only a test's own call adds a purchase.
 * Answers come on the main looper, as the real client's do.
 */
public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private static final List<SkuDetails> PRODUCTS = Arrays.asList(
            new SkuDetails("pro_sku", SkuType.INAPP, "79,99\u00A0грн", 79990000L),
            new SkuDetails("pro_subs", SkuType.SUBS, "14,99\u00A0грн", 14990000L),
            new SkuDetails("year_pro_subs", SkuType.SUBS, "39,99\u00A0грн", 39990000L));

    private static final List<Purchase> PURCHASES = new ArrayList<>();

    /** For tests only: the account owns the product from now on. */
    public static void addPurchaseForTest(String sku) {
        for (SkuDetails product : PRODUCTS) {
            if (product.getSku().equals(sku)) {
                PURCHASES.add(new Purchase(sku, product.getType(), "token-" + sku));
            }
        }
    }

    /** For tests only: the account owns nothing again. */
    public static void clearPurchasesForTest() {
        PURCHASES.clear();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds even with no listener or without enablePendingPurchases, unlike the real 3.x
         * builder, which throws IllegalArgumentException for either.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Always reports OK on the next looper turn; the real client binds to the Play service and can
     * report failure or disconnect.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        handler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() {
        handler.removeCallbacksAndMessages(null);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> result = new ArrayList<>();
        for (SkuDetails product : PRODUCTS) {
            if (product.getType().equals(params.getSkuType()) && params.getSkusList().contains(product.getSku())) {
                result.add(product);
            }
        }
        handler.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), result));
    }

    /**
     * Shows no purchase screen: the listener always gets USER_CANCELED with a null list, whereas
     * the real client opens Google Play's purchase flow.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Log.i("BillingClient", "launchBillingFlow: " + params.getSkuDetails().getSku());
        handler.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        for (Purchase purchase : PURCHASES) {
            if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                purchase.acknowledged = true;
            }
        }
        handler.post(() -> responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK)));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> result = new ArrayList<>();
        for (Purchase purchase : PURCHASES) {
            if (purchase.type.equals(skuType)) {
                result.add(purchase);
            }
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), result);
    }
}
