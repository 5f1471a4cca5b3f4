/* Stand-in for Google Play Billing 3.x (com.android.billingclient:billing), which no registry here serves: only the members the app calls. */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
