/*
 * Wraps one billing client, built at construction with pending purchases enabled and this object
 * as its purchase listener. The connection starts in init. Once setup reports OK, the listener
 * hears that setup finished and gets a first snapshot of owned purchases through queryPurchases.
 * The last connection result is kept for callers to check before they query. destroy ends the
 * connection and nulls the client, after which every method here that needs the client does
 * nothing.
 */
package com.velbetra.reader.billing

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener

/**
 * Talks to Google Play Billing: connects when created, queries products and purchases, starts
 * purchase flows and hands every purchase it learns of to the listener.
 */
class BillingManager(private val activity: Activity, private val updatesListener: BillingUpdatesListener) : PurchasesUpdatedListener {

    interface BillingUpdatesListener {
        fun onBillingClientSetupFinished()
        fun onConsumeFinished(token: String?, responseCode: BillingResult?)
        fun onPurchasesUpdated(purchaseList: List<Purchase>)
    }

    private var billingClient: BillingClient? = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build()

    /**
     * Starts as SERVICE_DISCONNECTED, so a check made before setup answers does not read as
     * connected. It is overwritten on each setup result and on each disconnect.
     */
    private var billingClientResponseCode = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED

    init {
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                billingClientResponseCode = billingResult.responseCode
                if (billingClientResponseCode == BillingClient.BillingResponseCode.OK) {
                    updatesListener.onBillingClientSetupFinished()
                    // Runs only after an OK setup, so the first purchase snapshot is taken on a
                    // connected client.
                    queryPurchases()
                }
            }

            override fun onBillingServiceDisconnected() {
                // Only records the state; callers see it through getBillingClientResponseCode.
                billingClientResponseCode = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED
            }
        })
    }

    fun getBillingClientResponseCode(): Int {
        return billingClientResponseCode
    }

    fun querySkuDetailsAsync(itemType: String, skuList: List<String>, listener: SkuDetailsResponseListener) {
        val params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(itemType).build()
        billingClient?.querySkuDetailsAsync(params, listener)
    }

    fun initiatePurchaseFlow(skuDetails: SkuDetails) {
        billingClient?.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build())
    }

    /**
     * Only a completed purchase that is not acknowledged yet is acknowledged.
     */
    fun acknowledgePurchase(purchase: Purchase) {
        // A PENDING purchase fails the first test and is skipped.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
            val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            billingClient?.acknowledgePurchase(params) {}
        }
    }

    /**
     * The owned products of both types go to the listener together, an empty list included.
     */
    fun queryPurchases() {
        val purchases = ArrayList<Purchase>()
        for (skuType in listOf(BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS)) {
            // Once the client has been destroyed, the method returns here without calling the
            // listener at all, so no empty list is reported in that case.
            val result = billingClient?.queryPurchases(skuType) ?: return
            // A type whose query fails adds nothing, so an error looks the same as owning nothing
            // of that type. For example, INAPP answering OK with one purchase while SUBS fails
            // reports a one-element list.
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                result.purchasesList?.let { purchases.addAll(it) }
            }
        }
        updatesListener.onPurchasesUpdated(purchases)
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // Non-OK results, such as a cancelled or failed flow, and a null list are not forwarded.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            updatesListener.onPurchasesUpdated(purchases)
        }
    }

    fun destroy() {
        billingClient?.endConnection()
        // Dropping the reference turns all later calls into no-ops through the safe calls.
        billingClient = null
    }
}
