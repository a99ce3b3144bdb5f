package com.android.billingclient.api;

import java.util.ArrayList;

/** Stand-in for the Play Billing Library's Purchase (see BillingClient; it never returns one). */
public class Purchase {
    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final ArrayList<String> skus;
    private final int purchaseState;

    Purchase(ArrayList<String> skus, int purchaseState) {
        this.skus = skus;
        this.purchaseState = purchaseState;
    }

    public ArrayList<String> getSkus() {
        return skus;
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}
