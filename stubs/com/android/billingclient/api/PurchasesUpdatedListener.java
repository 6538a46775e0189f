// Stand-in for Google Play Billing's PurchasesUpdatedListener (com.android.billingclient.api): told
// the outcome of a purchase flow, with the purchases it concerns (null when none).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
