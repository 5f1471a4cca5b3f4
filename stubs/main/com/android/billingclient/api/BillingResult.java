/* Stand-in for Google Play Billing 3.x (com.android.billingclient:billing), which no registry here serves: only the members the app calls. */
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
