// Stand-in for the in-app billing helper classes (Google Play billing through the Play Store app), which
// cannot be had here. It answers unpaid: setup succeeds, nothing is owned, a purchase never completes.
package com.dalbevel.kidslauncher.dexprotected.premium.util;

import java.util.HashMap;
import java.util.Map;

/**
 * What a billing query found: the owned purchases and the product listings, by sku.
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    Inventory() {
    }

    /**
     * Null when the store gave no listing for the sku.
     */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    /**
     * Null when the sku is not owned.
     */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}
