/*
 * Tracks whether the app is in a premium state and drives purchases of subscriptions and one-time
 * time-limit unlocks through IabHelper. onCreate must run first: it builds the preference wrappers
 * and the billing helper, and the helper's setup callback fetches display prices. Buy and restore
 * requests first go through CheckPremiumTask. onLoadFinished then either stores the returned
 * premium record or launches the billing flow, and each finished purchase goes through
 * SavePremiumTask back into onLoadFinished. State is shared between mPremium, mPremiumTime, the
 * string stored under PREFS_PREM and the trial and unlimited preference stores, and results reach
 * the screen through PremiumCheckListener.
 */
package com.dalbevel.kidslauncher.dexprotected.premium;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.content.DatabaseHelper;
import com.dalbevel.kidslauncher.dexprotected.auth.ITaskLoaderListener;
import com.dalbevel.kidslauncher.dexprotected.prefs.InstallPrefs_;
import com.dalbevel.kidslauncher.dexprotected.prefs.TrialPref_;
import com.dalbevel.kidslauncher.dexprotected.prefs.UnlimitedPref_;
import com.dalbevel.kidslauncher.dexprotected.premium.util.IabException;
import com.dalbevel.kidslauncher.dexprotected.premium.util.IabHelper;
import com.dalbevel.kidslauncher.dexprotected.premium.util.IabResult;
import com.dalbevel.kidslauncher.dexprotected.premium.util.Inventory;
import com.dalbevel.kidslauncher.dexprotected.premium.util.Purchase;
import com.dalbevel.kidslauncher.dexprotected.utils.Utils;
import com.dalbevel.kidslauncher.dexprotected.utils.analytics.AnalyticsUtil_;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * One shared instance, reached through getInstance, that implements ITaskLoaderListener so
 * CheckPremiumTask and SavePremiumTask both report back through onLoadFinished.
 */
public class PremiumHelper implements ITaskLoaderListener {

    private static final String TAG = "PREMIUM";
    // (arbitrary) request code for the purchase flow
    public static final int RC_REQUEST = 10001;
    public static final String SHARED_PREFERENCES = "prem_prefs";
    // SKUs of the subscription products
    public static final String SKU_PREMIUM_ANNUAL = "annual_9dollars";
    public static final String SKU_PREMIUM_ANNUAL27 = "annual_27dollars";
    public static final String SKU_PREMIUM_ANNUAL_NO_TRIAL = "annual_9dollars_no_trial";
    public static final String PREFS_PREM = "premium";
    public static final String SKU_PREMIUM_MONTHLY = "monthly_1dollar";
    public static final String SKU_PREMIUM_MONTHLY3 = "monthly_3dollar";
    public static final String SKU_PREMIUM_MONTHLY_NO_TRIAL = "monthly_1dollar_no_trial";

    public static final String SKU_PREMIUM_UNLIMITED_1 = "1dollars_unlock_time_limits";
    public static final String SKU_PREMIUM_UNLIMITED_3 = "3dollars_unlock_time_limits";
    public static final String SKU_PREMIUM_UNLIMITED_5 = "5dollars_unlock_time_limits";
    public static final String SKU_PREMIUM_UNLIMITED_10 = "10dollars_unlock_time_limits";

    /**
     * Order matters: every inventory scan stops at the first owned SKU in this list, so
     * subscriptions are tried before the unlimited unlocks appended at the end.
     */
    private static ArrayList<String> SKUs = new ArrayList<>();
    /**
     * Used to tell one-time unlimited purchases apart from subscriptions when a premium record
     * comes back.
     */
    public static ArrayList<String> UNLIMITED_SKUs = new ArrayList<>();
    static {
        UNLIMITED_SKUs.add(SKU_PREMIUM_UNLIMITED_1);
        UNLIMITED_SKUs.add(SKU_PREMIUM_UNLIMITED_3);
        UNLIMITED_SKUs.add(SKU_PREMIUM_UNLIMITED_5);
        UNLIMITED_SKUs.add(SKU_PREMIUM_UNLIMITED_10);

        SKUs.add(SKU_PREMIUM_ANNUAL);
        SKUs.add(SKU_PREMIUM_ANNUAL_NO_TRIAL);
        SKUs.add(SKU_PREMIUM_ANNUAL27);
        SKUs.add(SKU_PREMIUM_MONTHLY);
        SKUs.add(SKU_PREMIUM_MONTHLY_NO_TRIAL);
        SKUs.add(SKU_PREMIUM_MONTHLY3);

        SKUs.addAll(UNLIMITED_SKUs);
    }

    private static final String RESTORE_PURCHASE = "restore_purchase";
    private static final String EXTRA_PURCHASE_TYPE = "extra_purchase_type";
    private static final String PREMIUM_UNLIMITED_TYPE = "premium_unlimited";
    private static final long TRIAL_PERIOD = 604740000L;
    private SharedPreferences mSharedPreferences;
    /**
     * -1 means no subscription time; isSubscriptionPremium only checks that the value differs from
     * -1, not that it lies in the future.
     */
    private Long mPremiumTime = -1L;
    /**
     * -1 means the stored record has no purchase time, which lets an active local trial take over
     * in initLocalPremiumTime.
     */
    private Long mPurchaseTime = -1L;
    // The helper object
    private IabHelper mHelper;
    private PremiumCheckListener mListener;
    private Premium mPremium;
    private AppCompatActivity mActivity;
    /**
     * Set only after a successful setup and reset in onDestroy; it gates launching the purchase
     * flow and makes reInitializeHelper a no-op once set.
     */
    private boolean mIsHelperInitialized = false;
    /**
     * The three prices stay null until afterHelperInit reads SKU details; the getters then fall
     * back to string resources.
     */
    private String mAnnualPrice;
    private String mMonthlyPrice;
    private String mUnlimitedPrice;

    private TrialPref_ trialPref;
    private UnlimitedPref_ unlimitedPref;
    private InstallPrefs_ installPrefs;
    private AnalyticsUtil_ analyticsUtil;

    /**
     * Fields are only filled by onCreate, so other methods called before it work on null fields.
     */
    private PremiumHelper() {
    }

    /**
     * Wipes the whole prem_prefs file, not just PREFS_PREM, and sets the trial end to -1 so
     * isTrial turns false. It leaves unlimitedPref, the one-day flag and mPremium alone, so an
     * unlock still counts as premium afterwards.
     */
    public void clearPremium() {
        mSharedPreferences.edit().clear().apply();
        trialPref.untilTime().put(-1L);
        mPremiumTime = -1L;
        DatabaseHelper.disablePremiumFunctions(mActivity);
    }

    /**
     * Only tests that a record string exists, not whether it is still valid.
     */
    public boolean hasPremiumPrefs() {
        String p = mSharedPreferences.getString(PREFS_PREM, null);
        return p != null;
    }

    /**
     * An unlock answers at once on the calling thread. Otherwise the stored record is read in the
     * background and the listener is called on the main thread from onPostExecute.
     */
    public void checkLocalPremium() {
        if (unlimitedPref.isPremium().get()) {
            if (mListener != null) {
                mListener.localPremiumCheckComplete(true);
            }
        } else {
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    initLocalPremiumTime();
                    return isPremium();
                }

                @Override
                protected void onPostExecute(Boolean aBoolean) {
                    if (mListener != null) {
                        mListener.localPremiumCheckComplete(aBoolean);
                    }
                }
            }.execute();
        }
    }

    public boolean isTrialOrderId() {
        // With no premium loaded (an unlock or the one-day trial only) there is no trial order id.
        return mPremium != null && trialPref.orderId().get().equals(mPremium.orderId);
    }

    public int getDaysLeft() {
        // Converts the remaining milliseconds to days in float and rounds up, clamped at 0.
        // Example: 36 hours left gives 1.5, reported as 2. A premium time of -1 gives a negative
        // value and so 0.
        return (int) Math.max(0, Math.ceil((getPremiumTime() - (new Date()).getTime()) / 1000.0F / 60.0F / 60.0F / 24.0F));
    }

    /**
     * If any known SKU is already owned, that purchase is saved instead of buying again. Otherwise
     * CheckPremiumTask runs with the premium_unlimited type, which onLoadFinished turns into an
     * in-app purchase.
     */
    public void buyUnlimited() {
        mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                if (!result.isFailure()) {

                    Purchase purch = null;
                    // Because of the SKUs order, an owned subscription is found and saved ahead of
                    // any unlock, even from this unlock path.
                    for (String sku : SKUs) {
                        purch = inventory.getPurchase(sku);
                        if (purch != null) {
                            break;
                        }
                    }

                    if (purch != null) {
                        savePremium(purch);
                    } else {
                        Bundle args = new Bundle();
                        args.putString(EXTRA_PURCHASE_TYPE, PREMIUM_UNLIMITED_TYPE);
                        CheckPremiumTask.execute(mActivity, PremiumHelper.this, args);
                    }
                } else {
                    alert("Failed to query inventory: " + result);
                }
            }
        });
    }

    public static PremiumHelper getInstance() {
        return SingletonHolder.HOLDER_INSTANCE;
    }

    /**
     * Each call replaces the activity and listener held by the singleton, and they are kept until
     * onDestroy.
     */
    public void onCreate(AppCompatActivity activity, PremiumCheckListener listener) {
        mActivity = activity;
        mListener = listener;
        trialPref = new TrialPref_(activity);
        unlimitedPref = new UnlimitedPref_(mActivity);
        installPrefs = new InstallPrefs_(mActivity);

        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        mHelper = new IabHelper(activity, base64EncodedPublicKey);
        mSharedPreferences = activity.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);

        // Setup finishes asynchronously, so prices and mIsHelperInitialized are not ready when
        // onCreate returns.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                afterHelperInit(result);
            }
        });

        // Assigned after setup starts; the purchase-finished listener uses it.
        analyticsUtil = AnalyticsUtil_.getInstance_(mActivity);
    }

    public boolean isHelperInitialized() {
        return mIsHelperInitialized;
    }

    /**
     * Does nothing when the helper is gone or already initialized, and in that case the given
     * listener is never called.
     */
    public void reInitializeHelper(final IabHelper.OnIabSetupFinishedListener listener) {
        if (mHelper != null && !mIsHelperInitialized) {
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    afterHelperInit(result);
                    listener.onIabSetupFinished(result);
                }
            });
        }
    }

    /**
     * On failure the flag stays false, so later purchase attempts only show the not-initialized
     * toast. On success it fetches prices synchronously for the two subscriptions and for the
     * unlock SKU chosen for this install.
     */
    private void afterHelperInit(IabResult result) {
        if (mHelper != null) {
            if (result.isFailure()) {
                alert("Problem setting up in-app billing: " + result);
                return;
            }

            mIsHelperInitialized = true;
            List<String> skuList = new ArrayList<>();
            skuList.add(SKU_PREMIUM_ANNUAL27);
            skuList.add(SKU_PREMIUM_MONTHLY3);
            String currentUnlimSku = getCurrentUnlimSku();
            skuList.add(currentUnlimSku);

            try {
                // If the query throws, the prices stay null and the getters keep showing the
                // resource defaults.
                Inventory inventory = mHelper.queryInventory(true, skuList, null);
                if (inventory.getSkuDetails(SKU_PREMIUM_ANNUAL27) != null)
                    mAnnualPrice = inventory.getSkuDetails(SKU_PREMIUM_ANNUAL27).getPrice();
                if (inventory.getSkuDetails(SKU_PREMIUM_MONTHLY3) != null)
                    mMonthlyPrice = inventory.getSkuDetails(SKU_PREMIUM_MONTHLY3).getPrice();
                if (inventory.getSkuDetails(currentUnlimSku) != null)
                    mUnlimitedPrice = inventory.getSkuDetails(currentUnlimSku).getPrice();
            } catch (IabException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps the install's ab() value to an unlock SKU. For example "Unlim5" gives the 5-dollar SKU,
     * while any value outside the four cases keeps the 3-dollar default.
     */
    private String getCurrentUnlimSku() {
        String currentUnlimSku = SKU_PREMIUM_UNLIMITED_3;
        switch (installPrefs.ab().get()) {
            case "Unlim1":
                currentUnlimSku = SKU_PREMIUM_UNLIMITED_1;
                break;
            case "Unlim3":
                currentUnlimSku = SKU_PREMIUM_UNLIMITED_3;
                break;
            case "Unlim5":
                currentUnlimSku = SKU_PREMIUM_UNLIMITED_5;
                break;
            case "Unlim10":
                currentUnlimSku = SKU_PREMIUM_UNLIMITED_10;
                break;
        }
        return currentUnlimSku;
    }

    public String getMonthlyPrice(Context context) {
        // Falls back to the bundled default until a store price has been fetched.
        return mMonthlyPrice == null ? context.getString(R.string.monthly_price_default) : mMonthlyPrice;
    }

    public String getAnnualPrice(Context context) {
        return mAnnualPrice == null ? context.getString(R.string.annual_price_default) : mAnnualPrice;
    }

    public String getUnlimitedPrice(Context context) {
        return mUnlimitedPrice == null ? context.getString(R.string.unlimitedPrice) : mUnlimitedPrice;
    }

    /**
     * Packs the purchase fields under the extra_ keys that SavePremiumTask reads. Its result comes
     * back to onLoadFinished with an extra_type other than 3.
     */
    private void savePremium(Purchase purchase) {
        Bundle args = new Bundle();
        args.putString("extra_payload", purchase.getDeveloperPayload());
        args.putLong("extra_buytime", purchase.getPurchaseTime());
        args.putString("extra_productid", purchase.getSku());
        args.putString("extra_orderid", purchase.getOrderId());
        args.putString("extra_token", purchase.getToken());
        SavePremiumTask.execute(mActivity, this, args);
    }

    /**
     * Runs a premium check first; the purchase flow is launched only if onLoadFinished learns the
     * user is not already premium.
     */
    public void buyMonthlySubscription() {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_PURCHASE_TYPE, SKU_PREMIUM_MONTHLY3);
        CheckPremiumTask.execute(mActivity, this, bundle);
    }

    public void buyAnnualSubscription() {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_PURCHASE_TYPE, SKU_PREMIUM_ANNUAL27);
        CheckPremiumTask.execute(mActivity, this, bundle);
    }

    // We're being destroyed. It's important to dispose of the helper here!
    public void onDestroy() {
        // After disposal reInitializeHelper can no longer restart billing, so onCreate must run
        // again. Clearing mActivity keeps the singleton from holding a finished activity.
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
            mIsHelperInitialized = false;
        }
        mActivity = null;
    }

    /**
     * Returns false once the helper is disposed, so the caller handles the result itself.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        return mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onLoadFinished(Object in) {
        // Assumes both tasks deliver a Bundle.
        Bundle data = (Bundle) in;
        // type 3 is the check-premium task, anything else is a save
        if (data.getInt("extra_type") == 3) {
            if (data.getString("extra_error") != null) {
                // handle error here
                alert("Error check premium: " + data.getString("extra_error"));
            } else {
                // A positive check stores the signed record. Unlock SKUs are also marked in
                // unlimitedPref, so they stay premium without a subscription time.
                boolean premium = data.getBoolean("extra_result", false);
                if (premium) {
                    String json = data.getString("extra_message");
                    String signature = data.getString("extra_signature");
                    mPremium = new Premium(json, signature);
                    mPremiumTime = mPremium.untilTime;
                    if (UNLIMITED_SKUs.contains(mPremium.subscriptionId)) {
                        unlimitedPref.orderId().put(mPremium.orderId);
                        unlimitedPref.isPremium().put(true);
                    }
                    Log.i(TAG, "save to prefs");
                    mSharedPreferences.edit().putString(PREFS_PREM, mPremium.toAES()).apply();
                    if (mListener != null) {
                        mListener.stateChanged(true);
                    }
                } else if (mHelper != null) {
                    String purchaseType = data.getString("extra_purchase_type");
                    if (RESTORE_PURCHASE.equals(purchaseType)) {
                        restorePurchase();
                    } else {
                        // A request without a type buys the monthly no-trial subscription.
                        if (purchaseType == null) {
                            purchaseType = SKU_PREMIUM_MONTHLY_NO_TRIAL;
                        }

                        if (mIsHelperInitialized) {
                            String payload = "we don't care about accounts anymore";
                            String itemType = "subs";
                            // The unlimited type is a one-time "inapp" product whose concrete SKU
                            // is chosen by getCurrentUnlimSku when the flow launches; any other
                            // type is bought as a "subs" SKU.
                            if (PREMIUM_UNLIMITED_TYPE.equals(purchaseType)) {
                                itemType = "inapp";
                                purchaseType = getCurrentUnlimSku();
                            }

                            mHelper.launchPurchaseFlow(mActivity, purchaseType, itemType,
                                    RC_REQUEST, mPurchaseFinishedListener, payload);
                        } else {
                            Toast.makeText(mActivity, mActivity.getString(R.string.iabhelper_not_init), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        } else {
            // The save task reports back here.
            if (data.getString("extra_error") != null) {
                alert("Error save premium: " + data.getString("extra_error"));
            } else {
                boolean isUnlimPremium = data.getBoolean("extra_result");
                // An unlock result needs a non-empty order id; without one the data is handled as
                // a subscription record.
                if (isUnlimPremium && !TextUtils.isEmpty(data.getString("extra_orderid"))) {
                    unlimitedPref.isPremium().put(true);
                    unlimitedPref.orderId().put(data.getString("extra_orderid"));
                    if (mListener != null) {
                        mListener.stateChanged(true);
                    }
                } else {
                    String json = data.getString("extra_message");
                    String signature = data.getString("extra_signature");
                    mPremium = new Premium(json, signature);
                    mPremiumTime = mPremium.untilTime;
                    // If neither subscription, unlock nor one-day trial holds, the stored premium
                    // data is cleared.
                    if (isPremium()) {
                        Log.i(TAG, "save to prefs");
                        mSharedPreferences.edit().putString(PREFS_PREM, mPremium.toAES()).apply();
                        if (mListener != null) {
                            mListener.stateChanged(true);
                        }
                    } else {
                        clearPremium();
                    }
                }
            }
        }
    }

    @Override
    public void onCancelLoad() {
    }

    /**
     * True while the trial end time is now or later; clearPremium puts -1, so a cleared trial
     * never counts.
     */
    public boolean isTrial() {
        return trialPref.untilTime().get() >= (new Date()).getTime();
    }

    /**
     * Returns the premium end time. With no stored record it uses the trial when one is active and
     * returns -1 otherwise, in that case leaving mPremiumTime as it was.
     */
    private Long initLocalPremiumTime() {
        String premValue = mSharedPreferences.getString(PREFS_PREM, null);
        if (premValue == null) {
            return isTrial() ? initTrialLocalPremium() : Long.valueOf(-1L);
        }

        // Rebuilds the record from the stored string; missing times map to -1.
        mPremium = new Premium(premValue);
        if (mPremium.untilTime != null) {
            mPremiumTime = mPremium.untilTime;
        } else {
            mPremiumTime = -1L;
        }

        if (mPremium.purchaseTime != null) {
            mPurchaseTime = mPremium.purchaseTime;
        } else {
            mPurchaseTime = -1L;
        }

        // A record without a purchase time gives way to an active local trial.
        if (mPurchaseTime == -1 && isTrial()) {
            return initTrialLocalPremium();
        }

        return mPremiumTime;
    }

    /**
     * Builds a Premium from the trial preferences. A random order id is created and saved only
     * once, so later server checks always send the same id for this trial.
     */
    private Long initTrialLocalPremium() {
        mPremium = new Premium();
        mPremium.orderId = trialPref.orderId().get();
        mPremium.untilTime = trialPref.untilTime().get();
        mPremium.purchaseTime = trialPref.purchaseTime().get();
        mPremium.isTrial = true;

        if (TextUtils.isEmpty(mPremium.orderId)) {
            mPremium.orderId = UUID.randomUUID().toString();
            trialPref.orderId().put(mPremium.orderId);
        }
        mPremiumTime = mPremium.untilTime;
        return mPremiumTime;
    }

    public boolean isPremium() {
        // Any one of the three sources is enough for premium.
        return isSubscriptionPremium() || isUnlimPremium() || isOneDayPremium();
    }

    private boolean isOneDayPremium() {
        return trialPref.isOneDayTrialEnabled().getOr(false);
    }

    /**
     * Ends an expired one-day trial. A missing end time reads as 0 and so counts as expired at
     * once.
     */
    public void checkOneDayTrial() {
        boolean enabled = trialPref.isOneDayTrialEnabled().getOr(false);
        if (enabled) {
            if (trialPref.oneDayTrialEndTime().getOr(0L) <= System.currentTimeMillis()) {
                clearPremium();
                trialPref.isOneDayTrialEnabled().put(false);
            }
        }
    }

    public boolean isSubscriptionPremium() {
        return mPremiumTime != null && mPremiumTime != -1L;
    }

    public boolean isUnlimPremium() {
        return unlimitedPref.isPremium().get();
    }

    public Long getPremiumTime() {
        return mPremiumTime;
    }

    /**
     * Asks the isPremium_v2 cloud function about this device and sends the current order id when
     * one is known. The callback does nothing when the call fails or no listener is set.
     */
    public void isParsePremium() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("deviceId", Utils.getUniqueId(mActivity));
        params.put("clientPremiumVersion", "2");
        FunctionCallback<Object> objectFunctionCallback = new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                if (e == null && mListener != null) {
                    HashMap<String, Object> answer = (HashMap<String, Object>) object;
                    Boolean isPremium = (Boolean) answer.get("isPremium");
                    if (isPremium) {
                        mPremium = new Premium((String) answer.get("message")
                                , (String) answer.get("sigValueHex"));
                        // Rewrites the stored record only when the end time changed or no purchase
                        // time is known.
                        if (!mPremiumTime.equals(mPremium.untilTime) || mPurchaseTime == null
                                || mPurchaseTime == -1L) {
                            mSharedPreferences.edit().putString(PREFS_PREM, mPremium.toAES()).apply();
                        }
                        mPremiumTime = mPremium.untilTime;
                    } else {
                        // clearPremium keeps the unlock flag, so isPremium() below can still
                        // report true.
                        clearPremium();
                    }
                    mListener.parsePremiumCheckComplete(isPremium());
                    mListener.stateChanged(isPremium());
                }
            }
        };

        // A local trial record also sends its generated order id, with isTrial set.
        if (mPremium != null && !TextUtils.isEmpty(mPremium.orderId)) {
            params.put("orderId", mPremium.orderId);
            params.put("isTrial", mPremium.isTrial);
        }

        ParseCloud.callFunctionInBackground("isPremium_v2", params, objectFunctionCallback);
    }

    /**
     * Checks with CheckPremiumTask first; restorePurchase runs only if onLoadFinished gets a
     * negative result.
     */
    public void restorePremium() {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_PURCHASE_TYPE, RESTORE_PURCHASE);
        CheckPremiumTask.execute(mActivity, this, bundle);
    }

    /**
     * Saves the first owned SKU, or tells the user there is nothing to restore. If
     * queryInventoryAsync throws IllegalStateException, the restore is dropped without a message.
     */
    private void restorePurchase() {
        try {
            mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    if (!result.isFailure()) {

                        Purchase purch = null;
                        for (String sku : SKUs) {
                            purch = inventory.getPurchase(sku);
                            if (purch != null) {
                                break;
                            }
                        }

                        if (purch != null) {
                            savePremium(purch);
                        } else {
                            Toast.makeText(mActivity, R.string.you_have_no_premium, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        alert("Failed to query inventory: " + result);
                    }
                }
            });
        } catch (IllegalStateException e) {
            // Ain't care
        }
    }

    // Listener that's called when a purchase flow finishes
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Results that arrive after onDestroy are ignored. An already-owned item is recovered by
        // querying inventory and saving what is found.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            if (mHelper != null) {

                if (result.isFailure()) {
                    // 7: item already owned
                    if (result.getResponse() == 7) {
                        mHelper.queryInventoryAsync(mGotInventoryListener);
                    } else {
                        // Handle error
                        analyticsUtil.pageTimeLimitsPaymentViewed();
                        alert("Error purchasing: " + result);
                    }

                    return;
                }

                // Only SKUs from the known list are saved; both analytics events fire before the
                // save.
                if (SKUs.contains(purchase.getSku())) {
                    analyticsUtil.pageTimeLimitsPaymentViewed();
                    analyticsUtil.pageTimeLimitsPaymentDone(purchase.getOrderId());
                    savePremium(purchase);
                }
            }
        }
    };
    /**
     * Same first-match scan as the restore path, but when nothing is owned it does nothing.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (!result.isFailure()) {

                Purchase purch = null;
                for (String sku : SKUs) {
                    purch = inventory.getPurchase(sku);
                    if (purch != null) {
                        break;
                    }
                }

                if (purch != null) {
                    savePremium(purch);
                }
            } else {
                // handle failure
                alert("Failed to query inventory: " + result);
            }
        }
    };

    /**
     * Only logs a warning; the user sees nothing.
     */
    private void alert(String message) {
        Log.w(TAG, message);
    }

    /**
     * localPremiumCheckComplete answers checkLocalPremium, parsePremiumCheckComplete answers
     * isParsePremium, and stateChanged follows each change to premium state.
     */
    public interface PremiumCheckListener {
        void parsePremiumCheckComplete(boolean isValid);

        void localPremiumCheckComplete(boolean isValid);

        void stateChanged(boolean isPremium);
    }

    /**
     * The instance is created when this class is first loaded, which happens on the first
     * getInstance call.
     */
    public static class SingletonHolder {
        public static final PremiumHelper HOLDER_INSTANCE = new PremiumHelper();
    }
}
