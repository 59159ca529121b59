// Stand-in for the in-app billing helper classes (Google Play billing through the Play Store app), which
// cannot be had here. It answers unpaid: setup succeeds, nothing is owned, a purchase never completes.
package com.dalbevel.kidslauncher.dexprotected.premium.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One owned item, read from the purchase JSON the store hands out, with its signature.
 */
public class Purchase {
    final String mItemType;
    final String mOrderId;
    final String mPackageName;
    final String mSku;
    final long mPurchaseTime;
    final int mPurchaseState;
    final String mDeveloperPayload;
    final String mToken;
    final String mOriginalJson;
    final String mSignature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOrderId = o.optString("orderId");
        mPackageName = o.optString("packageName");
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("token", o.optString("purchaseToken"));
        mSignature = signature;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
