// Stand-in for the in-app billing helper classes (Google Play billing through the Play Store app), which
// cannot be had here. It answers unpaid: setup succeeds, nothing is owned, a purchase never completes.
package com.dalbevel.kidslauncher.dexprotected.premium.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Billing helper stand-in. There is no store here: setup succeeds, a query finds only what is in
 * {@link #sOwnedPurchases} (empty, and no public method adds to it; only test code in this package
 * may fill it), no product listing is found, and a purchase flow fails at once with
 * BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE and no Purchase.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

    /** Purchases the stand-in store reports as owned. Empty unless test code of this package fills it. */
    static final List<Purchase> sOwnedPurchases = new ArrayList<>();

    private boolean mSetupDone = false;
    private boolean mDisposed = false;

    /**
     * The key would check the signatures of store answers; the stand-in store gives none to check.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        if (mDisposed) {
            throw new IllegalStateException("IabHelper was disposed of.");
        }
        mSetupDone = true;
        if (listener != null) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
        }
    }

    public void dispose() {
        mSetupDone = false;
        mDisposed = true;
    }

    /**
     * Owned purchases of every item type. The skus are those whose listings are asked for; the
     * stand-in store has no listings, so none are added.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus) throws IabException {
        checkSetupDone("queryInventory");
        Inventory inventory = new Inventory();
        synchronized (sOwnedPurchases) {
            for (Purchase purchase : sOwnedPurchases) {
                inventory.addPurchase(purchase);
            }
        }
        return inventory;
    }

    /**
     * Runs the query and hands the result to the listener later, on the main thread.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        Inventory inventory = null;
        try {
            inventory = queryInventory(false, null, null);
        } catch (IabException e) {
            result = e.getResult();
        }
        final IabResult finalResult = result;
        final Inventory finalInventory = inventory;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!mDisposed && listener != null) {
                    listener.onQueryInventoryFinished(finalResult, finalInventory);
                }
            }
        });
    }

    /**
     * The stand-in store sells nothing: the listener is told at once that the item is unavailable.
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        checkSetupDone("launchPurchaseFlow");
        if (listener != null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE,
                    "Unable to buy item " + sku), null);
        }
    }

    /**
     * No purchase screen is ever started, so no activity result is ours: always false.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }
}
