/*
 * Reports app use, purchases and install attribution to Mixpanel, and keeps the install facts it
 * reports in shared preferences. On first launch the install date and a random A/B bucket are
 * written to InstallPrefs_, then read back by getAnalyticsParams, whose object is registered as
 * super properties, set once on the people profile or returned to callers. Daily use reports
 * combine the Parse user's subscription, classified by getAccountType, with DeviceState flags and
 * content-provider queries for limits. The constructor creates only the Mixpanel instance; context
 * and the preference objects are assigned afterwards by AnalyticsUtil_, so methods that read them
 * need that setup done first.
 */
package com.dalbevel.kidslauncher.dexprotected.utils.analytics;

import android.content.Context;
import android.database.Cursor;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.content.App;
import com.dalbevel.kidslauncher.content.CategoryBlock;
import com.dalbevel.kidslauncher.content.DeviceState;
import com.dalbevel.kidslauncher.dexprotected.prefs.InstallPrefs_;
import com.dalbevel.kidslauncher.dexprotected.prefs.KidsInfo_;
import com.dalbevel.kidslauncher.dexprotected.sync.ParseParams;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.json.JSONException;
import org.json.JSONObject;

@EBean
public class AnalyticsUtil {

    public static final String FREE = "free";
    public static final String TRIAL = "trial";
    public static final String MONTHLY = "monthly";
    public static final String ANNUAL = "annual";
    public static final String AB_UNLIM_1 = "Unlim1";
    public static final String AB_UNLIM_3 = "Unlim3";
    public static final String AB_UNLIM_5 = "Unlim5";
    public static final String AB_UNLIM_10 = "Unlim10";
    private static final String ACCOUNT = "Account";
    private static final String TYPE = "Type";
    private static final String GENDER = "Gender";
    private static final String APP_USE_TODAY = "Use app today";
    private static final String FIRST_APP_LAUNCH = "First app launch";
    private static final String CLICK_BUY_PREMIUM = "Click buy premium";
    private static final String PAGE_TIME_LIMITS_VIEWED = "PageTimeLimitsViewed";
    private static final String PAGE_TIME_LIMITS_PAYMENT_VIEWED = "PageTimeLimitsPaymentViewed";
    private static final String PAGE_TIME_LIMITS_PAYMENT_DONE = "TimeLimitsPaymentDone";
    private static final String BOY = "1";
    private static final String GIRL = "0";
    private static final String BIRTHDAY = "Birthday";
    private static final String UNKNOWN = "unknown";
    private static final String REMOTE = "Remote";
    private static final String ORDER_ID = "orderId";
    private static final String TRACKING = "Tracking";
    private static final String DEVICE_LIMITS = "Device limits";
    private static final String APP_LIMITS = "App limits";
    private static final String CATEGORY_LIMITS = "Category limits";
    /**
     * Buckets drawn from on first launch; the array length bounds the random index, so adding an
     * entry widens the draw.
     */
    private static final String[] AB_TESTING = {AB_UNLIM_1,AB_UNLIM_3,AB_UNLIM_5, AB_UNLIM_10};
    private MixpanelAPI mixpanel;

    @RootContext
    Context context;

    @Pref
    InstallPrefs_ installPrefs;

    @Pref
    KidsInfo_ kidsInfo;

    /**
     * Uses the parameter, not the context field, because that field is still null here and is
     * filled in only after construction.
     */
    public AnalyticsUtil(Context context) {
        this.mixpanel = MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN");
    }

    /**
     * Every event method in this class sends through here.
     */
    public void addEvent(String event, JSONObject params) {
        mixpanel.track(event, params);
    }

    /**
     * The raw gender string goes to prefs, but Mixpanel gets a code: only an exact match with the
     * localized girl label gives "0", and any other value becomes "1". If a put fails, whatever
     * was already added is still registered.
     */
    public void registerKidsInfo(String birthday, String gender){
        kidsInfo.Gender().put(gender);
        kidsInfo.Birthday().put(birthday);

        //super property
        JSONObject params=new JSONObject();
        try{
            if(gender.equals(context.getString(R.string.gender_girl))) {
                params.put(GENDER, GIRL);
            }
            else{
                params.put(GENDER, BOY);
            }
            params.put(BIRTHDAY, birthday);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mixpanel.registerSuperProperties(params);
    }

    /**
     * The event is sent inside the try, so a failed put sends nothing, whereas
     * pageTimeLimitsPaymentDone sends even with empty params.
     */
    public void pageTimeLimitsViewed(String type){
        JSONObject params = new JSONObject();
        try {
            params.put(TYPE, type);
            addEvent(PAGE_TIME_LIMITS_VIEWED, params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void pageTimeLimitsPaymentViewed() {
        JSONObject params = new JSONObject();
        addEvent(PAGE_TIME_LIMITS_PAYMENT_VIEWED, params);
    }

    public void pageTimeLimitsPaymentDone(String orderId) {
        JSONObject params = new JSONObject();
        try {
            params.put(ORDER_ID, orderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        addEvent(PAGE_TIME_LIMITS_PAYMENT_DONE, params);
    }

    public void flush(){
        mixpanel.flush();
    }

    /**
     * Date and bucket must be written before getAnalyticsParams reads them, or the params carry
     * the old values. Calling this again redraws the bucket and overwrites the super properties,
     * while setOnce leaves values already on the profile.
     */
    public void setFirstLaunchSuperProperties(){
        setInstallDateToPrefs();
        setInstallABToPrefs();
        JSONObject params=getAnalyticsParams();
        mixpanel.getPeople().identify(mixpanel.getDistinctId());
        mixpanel.getPeople().set(ACCOUNT,FREE);
        mixpanel.getPeople().setOnce(params);
        mixpanel.registerSuperProperties(params);
        addEvent(FIRST_APP_LAUNCH,null);
    }

    private void setInstallABToPrefs(){
        Random random = new Random();
        // nextInt(4) returns 0 to 3, so each of the four buckets is equally likely.
        installPrefs.ab().put(AB_TESTING[random.nextInt(AB_TESTING.length)]);
    }

    public String getAB(){

        // Returns "" until setFirstLaunchSuperProperties has stored a bucket.
        return installPrefs.ab().getOr("");
    }

    /**
     * Marks the current distinct-id profile as seen now, then reports use. With no Parse user the
     * event is sent at once as free; otherwise it is sent later, from the fetch callback.
     */
    public void addEventUseAppToday() {
        mixpanel.getPeople().identify(mixpanel.getDistinctId());
        mixpanel.getPeople().set("$last_seen", new Date());
        ParseUser user = ParseUser.getCurrentUser();
        if (user != null) {
            user.fetchInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject parseObject, ParseException e) {
                    // Reads the current user again because it can change before the fetch
                    // finishes; if it is gone the event is sent as free.
                    ParseUser user = ParseUser.getCurrentUser();
                    if (user != null) {
                        String type = getAccountType(user);
                        addEvent(APP_USE_TODAY, getUsingParams(type));

                        // Switches the people profile to the username, so ACCOUNT lands on the
                        // account's profile rather than the device id's.
                        mixpanel.getPeople().identify(user.getUsername());
                        mixpanel.getPeople().set(ACCOUNT, type);

                        // Sends the install params to the cloud function only when the fetched
                        // user has no analyticsParams field.
                        if (user.get("analyticsParams")==null){
                            HashMap<String, Object> params = new HashMap<>();
                            params.put("analyticsParams", getAnalyticsParams());
                            ParseCloud.callFunctionInBackground("setAnalyticsParams", ParseParams.of(params), null);
                        }
                    }
                    else{
                        addEvent(APP_USE_TODAY, getUsingParams(FREE));
                    }
                }
            });
        }
        else{
            addEvent(APP_USE_TODAY, getUsingParams(FREE));
        }

    }

    public void addEventClickBuyPremium(String premiumType){
        JSONObject params=new JSONObject();
        try {
            params.put(TYPE,premiumType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        addEvent(CLICK_BUY_PREMIUM, params);
    }


    /**
     * Free unless isPremium is set. A span under 864000000 ms (10 × 86400000) counts as trial:
     * purchase 0 and until 604800000 (7 days) gives trial, while 2592000000 (30 days) leaves the
     * subscription id to decide. A negative span also counts as trial; a null or unlisted id stays
     * free.
     */
    private String getAccountType(ParseUser user){
        String subID;
        String typeOfAccount=FREE;
        if(user.getBoolean("isPremium")){
            Long purchaseTime = user.getLong("purchaseTime");
            Long untilTime = user.getLong("untilTime");

            //trial period is 10 days
            if(untilTime-purchaseTime<864000000L){
                typeOfAccount=TRIAL;
            }
            else {
                if ((subID = user.getString("subscriptionId")) != null) {

                    switch (subID) {
                        case "monthly_3dollar":
                        case "monthly_1dollar":
                        case "monthly_1dollar_no_trial":
                            typeOfAccount = MONTHLY;
                            break;
                        case "annual_9dollars":
                        case "annual_9dollars_no_trial":
                        case "annual_27dollars":
                            typeOfAccount = ANNUAL;
                            break;
                        default:
                            typeOfAccount = FREE;
                            break;
                    }
                }
            }
        }
        return typeOfAccount;
    }

    /**
     * The same filter runs against apps, device state and category blocks, and any single matching
     * row sets that flag true. If a put throws, the keys after it are missing from the result.
     */
    private JSONObject getUsingParams(String typeOfAccount){
        JSONObject params=new JSONObject();
        String where = "is_weekday_allowed = 1 OR is_weekend_allowed = 1 OR is_blocked = 1";

        DeviceState deviceState = DeviceState.get(context);
        try {
            params.put(REMOTE,deviceState.isSyncEnabled);
            params.put(ACCOUNT,typeOfAccount);
            params.put(TRACKING,deviceState.isTracking);
            params.put(APP_LIMITS, getAppLimits(where));
            params.put(DEVICE_LIMITS, getDeviceLimits(where));
            params.put(CATEGORY_LIMITS, getCategoryLimits(where));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return params;
    }

    private boolean getAppLimits(String where){
        Cursor cursor=context.getContentResolver().query(App.ContentDescription.CONTENT_URI,App.ContentDescription.PROJECTION,where,null,null);
        return checkCursorForLimits(cursor);
    }

    private boolean getDeviceLimits(String where){
        Cursor cursor=context.getContentResolver().query(DeviceState.ContentDescription.CONTENT_URI,DeviceState.ContentDescription.PROJECTION,where,null,null);
        return checkCursorForLimits(cursor);
    }

    private boolean getCategoryLimits(String where){
        Cursor cursor=context.getContentResolver().query(CategoryBlock.ContentDescription.CONTENT_URI,CategoryBlock.ContentDescription.PROJECTION,where,null,null);
        return checkCursorForLimits(cursor);
    }

    /**
     * A null cursor gives false. The cursor is closed on both paths, so callers must not use it
     * afterwards.
     */
    private boolean checkCursorForLimits(Cursor cursor){
        if (cursor!=null && cursor.getCount()>0){
            cursor.close();
            return true;
        }
        if (cursor!=null){
            cursor.close();
        }

        return false;
    }

    /**
     * alias links the login to the current distinct id before identify switches to it, so events
     * tracked before login join the new profile. The params are returned but not registered here.
     */
    public JSONObject setNewUserProfile(String login){

        mixpanel.alias(login, null);
        mixpanel.getPeople().identify(login);
        mixpanel.getPeople().set("$email",login);

        return getAnalyticsParams();
    }

    /**
     * Unlike a new user, the account is marked unknown and the install params are set only where
     * the profile lacks them.
     */
    public JSONObject setOldUserProfile(String login){

        JSONObject params =getAnalyticsParams();
        mixpanel.alias(login, null);
        mixpanel.registerSuperProperties(params);
        mixpanel.getPeople().identify(login);
        mixpanel.getPeople().set(ACCOUNT, UNKNOWN);
        mixpanel.getPeople().setOnce(params);
        mixpanel.getPeople().set("$email",login);

        return params;
    }

    /**
     * Without a login the device distinct id stays the identity and the account is marked free.
     */
    public void setOldUserProfile(){
        JSONObject params=getAnalyticsParams();
        mixpanel.registerSuperProperties(params);
        mixpanel.getPeople().identify(mixpanel.getDistinctId());
        mixpanel.getPeople().set(ACCOUNT, FREE);
        mixpanel.getPeople().setOnce(params);
    }

    /**
     * Identifies the tracker itself, not only the people profile as the other methods do; null
     * params skip super-property registration.
     */
    public void setExistingUserProfile(String username, JSONObject analyticsParams){
        mixpanel.identify(username);
        mixpanel.getPeople().set("$email",username);
        if(analyticsParams !=null) mixpanel.registerSuperProperties(analyticsParams);
    }

    /**
     * Each property is named by its preference key, so renaming a pref key renames the Mixpanel
     * property. The object stops filling at the first put that throws.
     */
    public JSONObject getAnalyticsParams(){
        JSONObject params=new JSONObject();

        try {
            params.put(installPrefs.Day().key(),installPrefs.Day().get());
            params.put(installPrefs.Week().key(),installPrefs.Week().get());
            params.put(installPrefs.Month().key(),installPrefs.Month().get());
            params.put(installPrefs.Year().key(),installPrefs.Year().get());

            params.put(installPrefs.utm_referrer().key(),installPrefs.utm_referrer().get());

            params.put(installPrefs.utm_source().key(),installPrefs.utm_source().get());
            params.put(installPrefs.utm_medium().key(),installPrefs.utm_medium().get());
            params.put(installPrefs.utm_term().key(),installPrefs.utm_term().get());
            params.put(installPrefs.utm_content().key(),installPrefs.utm_content().get());
            params.put(installPrefs.utm_campaign().key(),installPrefs.utm_campaign().get());

            params.put(installPrefs.ab().key(),installPrefs.ab().getOr(""));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return params;
    }

    /**
     * MONTH is zero-based, so +1 stores 1 to 12; DAY_OF_WEEK gives 1 for Sunday to 7 for Saturday;
     * WEEK_OF_YEAR follows the default locale's week rules.
     */
    private void setInstallDateToPrefs(){
        Calendar calendar=Calendar.getInstance();

        installPrefs.Day().put(calendar.get(Calendar.DAY_OF_WEEK));
        installPrefs.Week().put(calendar.get(Calendar.WEEK_OF_YEAR));
        installPrefs.Month().put(calendar.get(Calendar.MONTH) + 1);
        installPrefs.Year().put(calendar.get(Calendar.YEAR));
    }

    public String getDistinctId(){
        return mixpanel.getDistinctId();
    }

}
