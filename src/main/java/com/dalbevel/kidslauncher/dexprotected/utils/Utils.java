/*
 * Static helpers for a launcher's UI and device state: a single shared location popup, block and
 * time-out toasts, per-category icon and title overrides kept in shared preferences, a persisted
 * device UUID, a push token registration, and small formatting and system checks. The popup
 * methods share one static slot: a show call does nothing while it is set, and hideTrackingNotify
 * clears it. Both toast builders inflate the same block_toast layout and hand it to showToast,
 * which keeps the last Toast so a new message replaces the previous one. Category lookups resolve
 * resource names against this app or another installed package through getResources, falling back
 * to built-in defaults.
 */
package com.dalbevel.kidslauncher.dexprotected.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.content.App;
import com.dalbevel.kidslauncher.content.CategoryBlock;
import com.dalbevel.kidslauncher.content.DeviceState;
import com.dalbevel.kidslauncher.dexprotected.SplashScreen;
import com.dalbevel.kidslauncher.dexprotected.adapters.EditCategory.Item;
import com.dalbevel.kidslauncher.dexprotected.service.CheckPermission;
import com.dalbevel.kidslauncher.dexprotected.shared_pref.Settings_;
import com.dalbevel.kidslauncher.dexprotected.widgets.LocationErrorPopup;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.List;
import java.util.UUID;

public class Utils {

    /**
     * The one popup slot shared by every show and hide method; non-null means a popup is shown or
     * its add is still queued.
     */
    private static LocationErrorPopup mLocationNotify;
    /**
     * Toast most recently shown, kept so the next message can reuse or cancel it.
     */
    private static Toast mLastToast;
    /**
     * Cached status bar height in pixels; stays null until the platform dimension is found.
     */
    private static Integer mStatusBarHeight;
    /**
     * Opened lazily on first use by getCategoryItem or setCategoryIcon; maps a category resource
     * name to an icon name, and name plus "Package" to the icon's package.
     */
    private static SharedPreferences sPrefsCategoryIcon;
    /**
     * Opened lazily; maps a category resource name to a user-set title.
     */
    private static SharedPreferences sPrefsCategoryTitle;

    /**
     * Converts density-independent pixels to pixels for the current display, truncating toward
     * zero; at density 2.0, 16 dp gives 32 px, and at 1.5, 15 dp gives 22.5, cast to 22.
     */
    public static int dpTOpx(int dp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Shows the tracking-off popup with its button and dimming overlay; the listener receives the
     * popup's events.
     */
    public static void showTrackingNotify(Context context, final ViewGroup targetView, LocationErrorPopup.ErrorPopupListener listener) {
        if (mLocationNotify == null) {
            mLocationNotify = new LocationErrorPopup(context);
            mLocationNotify.setText(R.string.tracking_desc);
            mLocationNotify.setTitle(R.string.tracking_off_title);
            mLocationNotify.type = LocationErrorPopup.Type.TRACKING_DISABLED;
            mLocationNotify.setErrorPopupListener(listener);

            mLocationNotify.setButtonVisibility(View.VISIBLE);
            mLocationNotify.setOverlayVisibility(View.VISIBLE);

            showNotify(mLocationNotify, targetView);
        }
    }

    /**
     * Same type as the tracking-off popup but with settings text and the button relabelled with
     * the add string.
     */
    public static void showGeoLocationNotify(Context context, final ViewGroup targetView, LocationErrorPopup.ErrorPopupListener listener) {
        if (mLocationNotify == null) {
            mLocationNotify = new LocationErrorPopup(context);
            mLocationNotify.setText(R.string.tracking_settings_text);
            mLocationNotify.setTitle(R.string.tracking_settings_title);
            mLocationNotify.type = LocationErrorPopup.Type.TRACKING_DISABLED;
            mLocationNotify.setErrorPopupListener(listener);

            mLocationNotify.setButtonVisibility(View.VISIBLE);
            mLocationNotify.setButtonText(R.string.add);

            mLocationNotify.setOverlayVisibility(View.VISIBLE);

            showNotify(mLocationNotify, targetView);
        }
    }

    /**
     * Informational popup with no button, overlay or listener, tagged so
     * hideTrackingNoLocationsNotify can remove it selectively.
     */
    public static void showTrackingNoLocationsNotify(Context context, final ViewGroup targetView) {
        if (mLocationNotify == null) {
            mLocationNotify = new LocationErrorPopup(context);
            mLocationNotify.setText(R.string.tracking_no_locations_message);
            mLocationNotify.setTitle(R.string.tracking_no_locations_title);
            mLocationNotify.type = LocationErrorPopup.Type.TRACKING_NO_LOCATIONS;

            mLocationNotify.setButtonVisibility(View.GONE);
            mLocationNotify.setOverlayVisibility(View.GONE);

            showNotify(mLocationNotify, targetView);
        }
    }

    /**
     * Leaves a tracking-off or settings popup in place; only the no-locations popup is removed.
     */
    public static void hideTrackingNoLocationsNotify() {
        if (mLocationNotify != null && mLocationNotify.type == LocationErrorPopup.Type.TRACKING_NO_LOCATIONS) {
            hideTrackingNotify();
        }
    }

    private static void showNotify(final View view, final ViewGroup targetView) {
        if (view != null) {
            // The add is posted to the target's message queue, so it runs later on the UI thread,
            // not during this call. A popup hidden before then is not added.
            targetView.post(new Runnable() {
                @Override
                public void run() {
                    if (view == mLocationNotify)
                        targetView.addView(view);
                }
            });
        }
    }

    /**
     * Detaches the popup from its parent when it is visible and attached, then always clears the
     * slot, so a pending post finds a different value and skips the add.
     */
    public static void hideTrackingNotify() {
        if (mLocationNotify != null && mLocationNotify.getVisibility() == View.VISIBLE) {
            if (mLocationNotify.getParent() != null) {
                ((ViewGroup) mLocationNotify.getParent()).removeView(mLocationNotify);
            }
        }
        mLocationNotify = null;
    }

    /**
     * Precondition: context must be an Activity, or the cast throws; older platforms read width
     * and height directly from the Display.
     */
    public static Point getDisplaySize(Context context) {
        Point size = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            ((Activity) context).getWindowManager().getDefaultDisplay().getSize(size);
        } else {
            Display d = ((Activity) context).getWindowManager().getDefaultDisplay();
            size.x = d.getWidth();
            size.y = d.getHeight();
        }
        return size;

    }

    /**
     * Builds a full-width toast explaining why an app cannot start. With app null, appInfo chooses
     * the text: the phone package gets phone-specific strings, any other gets the blocked text
     * with its label; if both are null the default header and lock text are shown. With app set,
     * the first matching case wins: unavailable category, then an explicit block, then a time-out
     * or ended time window.
     */
    public static void showBlockOrTimeOutToast(Context context, App app, CategoryBlock categoryBlock, ApplicationInfo appInfo) {
        ViewGroup blockToast = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.block_toast, null);
        PackageManager packageManager = context.getPackageManager();
        String appLabel = "";

        String blockHeader = context.getString(R.string.app_blocked_header);
        String blockText = context.getString(R.string.lock_text_content);

        ImageView toastIcon = (ImageView) blockToast.findViewById(R.id.block_toast_icon);
        TextView toastHeader = (TextView) blockToast.findViewById(R.id.block_toast_header);
        TextView toastContent = (TextView) blockToast.findViewById(R.id.block_toast_content);

        // Weekday or weekend decides which time window the app and category checks below use.
        final DeviceState deviceState = DeviceState.getInstance(context);
        if (app == null) {
            if (appInfo != null) {
                appLabel = appInfo.loadLabel(packageManager).toString();
                blockToast.setBackgroundResource(R.drawable.toast_block_bg);
                toastIcon.setImageResource(R.drawable.icon_block);

                if (appInfo.packageName.equals(CheckPermission.PHONE_PACKAGE_NAME)) {
                    blockHeader = context.getString(R.string.block_phone_toast_header);
                    blockText = context.getString(R.string.block_phone_toast_text);
                } else {
                    blockHeader = context.getString(R.string.app_blocked_header);
                    blockText = String.format(context.getString(R.string.lock_app_block_text), appLabel);
                }
            }
        } else {
            final boolean isUnavailable = app.category == null || app.category.equals("unavailable_category");
            final boolean isWeekend = deviceState.isWeekend();
            final boolean isAppTimePeriodEnded = !app.canRunInTime(isWeekend);
            // With no categoryBlock the category window never counts as ended.
            final boolean isCategoryTimePeriodEnded = (categoryBlock != null) && !categoryBlock.canRunInTime(isWeekend);
            final boolean isTimePeriodEnded = isAppTimePeriodEnded || isCategoryTimePeriodEnded;

            try {
                // The label comes from the launched activity; if it is not installed the stack
                // trace is printed and the label stays empty.
                ActivityInfo info = packageManager.getActivityInfo(new ComponentName(app.packageName, app.activityName), 0);
                appLabel = info.loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException ex) {
                ex.printStackTrace();
            }
            if (isUnavailable) {
                blockToast.setBackgroundResource(R.drawable.toast_block_bg);
                toastIcon.setImageResource(R.drawable.icon_block);
                blockHeader = context.getString(R.string.app_blocked_header);
                blockText = context.getString(R.string.lock_app_block_text, appLabel);
            } else {
                // A category block outranks an app block for the text; the header keeps its
                // default blocked value in both cases.
                if (app.isBlocked || (categoryBlock != null && categoryBlock.isBlocked)) {
                    blockToast.setBackgroundResource(R.drawable.toast_block_bg);
                    toastIcon.setImageResource(R.drawable.icon_block);
                    if (categoryBlock != null && categoryBlock.isBlocked) {
                        blockText = categoryBlock.getUdBlockText(context);
                    } else {
                        blockText = app.getUdBlockText(context);
                    }

                } else {
                    // The time styling covers three causes; a category time-out is checked before
                    // an app time-out, and an ended window is used only when neither is set.
                    if (isTimePeriodEnded || app.isTimeOut || (categoryBlock != null && categoryBlock.isTimeOut)) {
                        blockToast.setBackgroundResource(R.drawable.toast_time_bg);
                        toastIcon.setImageResource(R.drawable.icon_time);

                        if (categoryBlock != null && categoryBlock.isTimeOut) {
                            blockHeader = context.getString(R.string.app_timeout_header);
                            blockText = categoryBlock.getUdBlockText(context);
                        } else if (app.isTimeOut) {
                            blockHeader = context.getString(R.string.app_timeout_header);
                            blockText = app.getUdBlockText(context);
                        } else {
                            blockHeader = context.getString(R.string.app_blocked_header);
                            if (isCategoryTimePeriodEnded) {
                                // categoryBlock cannot be null here, since
                                // isCategoryTimePeriodEnded is only true for a non-null block;
                                // times are minutes since midnight, so 480 and 1230 show "8:00"
                                // and "20:30".
                                blockText = context.getString(R.string.app_timeperiod_text, minutesToTimeString(categoryBlock.getTimeFrom(isWeekend)), minutesToTimeString(categoryBlock.getTimeTo(isWeekend)));
                            } else {
                                blockText = context.getString(R.string.app_timeperiod_text, minutesToTimeString(app.getTimeFrom(isWeekend)), minutesToTimeString(app.getTimeTo(isWeekend)));
                            }
                        }

                    } else {
                        // Reached when nothing blocks the app; the toast still appears with block
                        // styling and the default header and text.
                        blockToast.setBackgroundResource(R.drawable.toast_block_bg);
                        toastIcon.setImageResource(R.drawable.icon_block);
                    }
                }
            }
        }

        toastContent.setText(blockText);
        toastHeader.setText(blockHeader);
        showToast(context, blockToast);
    }

    /**
     * Up to API 15 one Toast is reused, and show is skipped while its view is already on screen.
     * Later versions cancel the previous toast and create a new one, so the newest message appears
     * at once. The application context keeps the Toast from holding the calling activity.
     */
    private static void showToast(Context context, View view) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            if (mLastToast == null) {
                mLastToast = new Toast(context.getApplicationContext());
            }
            mLastToast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
            mLastToast.setDuration(Toast.LENGTH_LONG);
            mLastToast.setView(view);
            if (mLastToast.getView() != null && !mLastToast.getView().isShown()) {
                mLastToast.show();
            }
        } else {
            if (mLastToast != null) {
                mLastToast.cancel();
            }
            mLastToast = new Toast(context.getApplicationContext());
            mLastToast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
            mLastToast.setDuration(Toast.LENGTH_LONG);
            mLastToast.setView(view);
            mLastToast.show();
        }
    }

    /**
     * Looks up the platform's status_bar_height dimension by name. If the identifier is 0 nothing
     * is cached and null is returned, so later calls try again.
     */
    public static Integer getStatusBarHeight(Context context) {
        if (mStatusBarHeight != null) {
            return mStatusBarHeight;
        }
        @SuppressLint("InternalInsetResource") int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            mStatusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
        }
        return mStatusBarHeight;
    }

    /**
     * Returns the UUID stored in preferences; only when none is stored does it build one from
     * device values, store it and return it. The prefix concatenation turns a null ANDROID_ID into
     * the text "null", so hashCode never meets null.
     */
    public static String getUniqueId(Context context) {
        final Settings_ prefs = new Settings_(context);
        String deviceUuid = prefs.deviceUUID().get();
        if (TextUtils.isEmpty(deviceUuid)) {
            final String androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            // With phone state permission the UUID mixes the ANDROID_ID hash with the device id
            // and SIM serial hashes; null values count as empty strings.
            if (PermissionsUtils.checkSelfPermissions(context, new String[]{Manifest.permission.READ_PHONE_STATE})) {
                final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String deviceId = tm.getDeviceId();
                if (deviceId == null) {
                    deviceId = "";
                }
                String simSerialNumber = tm.getSimSerialNumber();
                if (simSerialNumber == null) {
                    simSerialNumber = "";
                }
                deviceUuid = new UUID(androidId.hashCode(), ((long) deviceId.hashCode() << 32) | simSerialNumber.hashCode()).toString();
                prefs.deviceUUID().put(deviceUuid);
            } else {
                String mac = null;
                try {
                    WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    // A missing Wi-Fi service or connection info lands in the catch, leaving mac
                    // null, which becomes empty.
                    mac = wm.getConnectionInfo().getMacAddress();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (mac == null) {
                    mac = "";
                }

                String serialnum = null;
                try {
                    // The serial number is read through reflection on android.os.SystemProperties;
                    // any failure leaves it null and it then counts as empty.
                    Class<?> c = Class.forName("android.os.SystemProperties");
                    Method get = c.getMethod("get", String.class, String.class);
                    serialnum = (String) (get.invoke(c, "ro.serialno", "unknown"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (serialnum == null) {
                    serialnum = "";
                }

                String devID = Build.BOARD + "\n"
                        + Build.BRAND + "\n"
                        + Build.DEVICE + "\n"
                        + Build.MANUFACTURER + "\n"
                        + Build.MODEL + "\n"
                        + Build.PRODUCT + "\n";
                // Without phone state permission the UUID comes from build fields, ANDROID_ID,
                // serial number and MAC. Each 64-bit half holds two 32-bit string hashes (the low
                // one masked, so a negative hash does not fill the high half). The build fields
                // are joined with newlines so that different field splits give different text.
                deviceUuid = new UUID(((long) devID.hashCode() << 32) | (androidId.hashCode() & 0xffffffffL), ((long) serialnum.hashCode() << 32) | (mac.hashCode() & 0xffffffffL)).toString();
                prefs.deviceUUID().put(deviceUuid);
            }
        }
        return deviceUuid;
    }

    /**
     * Splits minutes into hours and minutes and pads minutes to two digits; 545 gives 9 hours and
     * 5 minutes, shown as "9:05". Hours are not padded or wrapped, so 1500 gives "25:00".
     */
    public static String minutesToTimeString(int allTime) {
        int minutes = allTime % 60;
        int hours = allTime / 60;
        return "" + hours + ":" + (minutes > 9 ? minutes : "0" + minutes);

    }

    /**
     * True when the device reports the telephony feature, regardless of a SIM being present.
     */
    public static boolean isPhone(Context context) {
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Draws uniformly from 0 to 999999 and left-pads with zeros to six digits, so 4217 becomes
     * "004217".
     */
    public static String generateNewPinCode() {
        String pinCode = Integer.toString(new SecureRandom().nextInt((int) Math.pow(10, 6)));
        for (int i = pinCode.length(); i < 6; i++) {
            pinCode = "0" + pinCode;
        }
        return pinCode;
    }

    /**
     * Formats an epoch-millisecond time as abbreviated month plus time of day, in the device
     * locale.
     */
    public static String timeToString(Context context, long time) {
        return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * Same as timeToString but shows the date instead of the time.
     */
    public static String timeToDate(Context context, long time) {
        return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
    }

    /**
     * False when there is no active network; a connection still being set up counts as online.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Shows nothing for a null message or LockType.NONE. LOCK and UNAVAILABLE show the message
     * text under the blocked header, PHONE_LOCK uses fixed phone strings, and every other type is
     * shown as a time-out with the message text.
     */
    public static void showBlockOrTimeOutToast(Context context, CheckPermission.LockMessage lockMessage) {
        if (lockMessage != null && !lockMessage.lockType.equals(CheckPermission.LockType.NONE)) {

            ViewGroup blockToast = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.block_toast, null);
            String blockHeader;
            String blockText;
            ImageView toastIcon = (ImageView) blockToast.findViewById(R.id.block_toast_icon);
            TextView toastHeader = (TextView) blockToast.findViewById(R.id.block_toast_header);
            TextView toastContent = (TextView) blockToast.findViewById(R.id.block_toast_content);

            if (lockMessage.lockType.equals(CheckPermission.LockType.LOCK) || lockMessage.lockType.equals(CheckPermission.LockType.UNAVAILABLE)) {
                blockToast.setBackgroundResource(R.drawable.toast_block_bg);
                toastIcon.setImageResource(R.drawable.icon_block);
                blockHeader = context.getString(R.string.app_blocked_header);
                blockText = lockMessage.message;
            } else if (lockMessage.lockType.equals(CheckPermission.LockType.PHONE_LOCK)) {
                blockToast.setBackgroundResource(R.drawable.toast_block_bg);
                toastIcon.setImageResource(R.drawable.icon_block);
                blockHeader = context.getString(R.string.block_phone_toast_header);
                blockText = context.getString(R.string.block_phone_toast_text);
            } else {
                blockToast.setBackgroundResource(R.drawable.toast_time_bg);
                toastIcon.setImageResource(R.drawable.icon_time);
                blockHeader = context.getString(R.string.app_timeout_header);
                blockText = lockMessage.message;
            }
            toastContent.setText(blockText);
            toastHeader.setText(blockHeader);
            showToast(context, blockToast);
        }
    }

    /**
     * Opens the store listing for this package through a market: URI; if no activity handles it,
     * nothing happens.
     */
    public static void rateApp(Context context) {
        String packageName = context.getPackageName();
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException ignored) {

        }
    }

    /**
     * Resolves the id to its entry name, since overrides are keyed by name, not by numeric id.
     */
    public static Drawable getCategoryIcon(Context context, int categoryResId) {
        String categoryResName = getResName(context, categoryResId);
        return getCategoryIcon(context, categoryResName);
    }

    /**
     * Returns the stored icon override only when both name and package keys are set and that
     * package's resources can still be loaded, for example after an uninstall they cannot;
     * otherwise the built-in default.
     */
    public static Item getCategoryItem(Context context, String categoryResName) {
        if (null == sPrefsCategoryIcon) {
            sPrefsCategoryIcon = context.getSharedPreferences("CategoryIcons", Context.MODE_PRIVATE);
        }
        String categoryIconName = sPrefsCategoryIcon.getString(categoryResName, "");
        String categoryIconPackage;
        Item categoryItem;
        if (categoryIconName.isEmpty()) {
            categoryItem = getCategoryIconDefault(context, categoryResName);
        } else {
            categoryIconPackage = sPrefsCategoryIcon.getString(categoryResName + "Package", "");
            if (categoryIconPackage.isEmpty()) {
                categoryItem = getCategoryIconDefault(context, categoryResName);
            } else {
                if (getResources(context, categoryIconPackage) == null) {
                    categoryItem = getCategoryIconDefault(context, categoryResName);
                } else {
                    categoryItem = new Item(categoryIconName, categoryIconPackage);

                }
            }
        }
        return categoryItem;
    }

    /**
     * Returns null when the icon name does not resolve to a drawable in its package, which
     * includes the empty name that getCategoryIconDefault gives unknown categories.
     */
    public static Drawable getCategoryIcon(Context context, String categoryResName) {
        Drawable categoryIconDrawable = null;
        Item item = getCategoryItem(context, categoryResName);
        Resources iconResource = getResources(context, item.categoryIconPackage);
        if (iconResource != null) {
            int resDesc = iconResource.getIdentifier(item.categoryIconName, "drawable", item.categoryIconPackage);
            if (resDesc != 0) {
                categoryIconDrawable = iconResource.getDrawable(resDesc);
            }
        }
        return categoryIconDrawable;
    }

    /**
     * Maps the four built-in category strings to their drawables in this package. Any other name
     * resolves to 0 or a non-matching id and gets an empty icon name.
     */
    private static Item getCategoryIconDefault(Context context, String categoryResName) {
        String categoryIconPackage = context.getPackageName();
        String categoryIconName = "";
        switch (getResId(context, categoryResName, "string")) {
            case R.string.all_category:
                categoryIconName = getResName(context, R.drawable.cat_all);
                break;
            case R.string.growth_category:
                categoryIconName = getResName(context, R.drawable.cat_growth);
                break;
            case R.string.education_category:
                categoryIconName = getResName(context, R.drawable.cat_edu);
                break;
            case R.string.games_category:
                categoryIconName = getResName(context, R.drawable.cat_play);
                break;
        }
        return new Item(categoryIconName, categoryIconPackage);
    }

    /**
     * Writes icon name and package in one asynchronous apply, so getCategoryItem sees both keys
     * together.
     */
    public static void setCategoryIcon(Context context, String categoryResName, String iconResName, String iconPackage) {
        if (null == sPrefsCategoryIcon) {
            sPrefsCategoryIcon = context.getSharedPreferences("CategoryIcons", Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor categoriesIconInfoEditor = sPrefsCategoryIcon.edit();
        categoriesIconInfoEditor
                .putString(categoryResName, iconResName)
                .putString(categoryResName + "Package", iconPackage)
                .apply();
    }

    /**
     * A stored title wins; otherwise the name must be a string resource of this app, since an id
     * of 0 makes getString throw Resources.NotFoundException.
     */
    public static String getCategoryTitle(Context context, String categoryResName) {
        if (null == sPrefsCategoryTitle) {
            sPrefsCategoryTitle = context.getSharedPreferences("CategoryNames", Context.MODE_PRIVATE);
        }
        String categoryTitle = sPrefsCategoryTitle.getString(categoryResName, "");
        if (categoryTitle.isEmpty()) {
            int resId = getResId(context, categoryResName, "string");
            categoryTitle = context.getResources().getString(resId);
        }
        return categoryTitle;
    }

    public static String getCategoryTitle(Context context, int categoryResId) {
        String categoryResName = getResName(context, categoryResId);
        return getCategoryTitle(context, categoryResName);
    }

    /**
     * Titles are stored upper-cased in the default locale, and getCategoryTitle returns them as
     * stored.
     */
    public static void setCategoryTitle(Context context, String categoryResName, String iconTitle) {
        if (null == sPrefsCategoryTitle) {
            sPrefsCategoryTitle = context.getSharedPreferences("CategoryNames", Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor categoriesIconInfoEditor = sPrefsCategoryTitle.edit();
        categoriesIconInfoEditor
                .putString(categoryResName, iconTitle.toUpperCase())
                .apply();
    }

    public static String getResName(Context context, int resId) {
        return context.getResources().getResourceEntryName(resId);
    }

    public static int getResId(Context context, String resName, String type) {
        return getResId(context, resName, type, context.getPackageName());
    }

    /**
     * Returns 0 when the package is not installed or the name is not found for that type.
     */
    public static int getResId(Context context, String resName, String type, String packageName) {
        Resources res = getResources(context, packageName);
        if (res == null) {
            return 0;
        }
        return res.getIdentifier(resName, type, packageName);
    }

    /**
     * Only the "drawable" type produces an object; any other type, or a name not found, returns
     * null.
     */
    public static Object getRes(Context context, String resName, String packageName, String resType) {
        Object resObject = null;
        Resources resources = getResources(context, packageName);
        if (resources != null) {
            int resDesc = resources.getIdentifier(resName, resType, packageName);
            if (resDesc != 0) {
                switch (resType) {
                    case "drawable":
                        resObject = resources.getDrawable(resDesc);
                        break;
                }
            }
        }

        return resObject;
    }

    /**
     * Own package uses the context's resources directly; other packages go through PackageManager,
     * and null means that package is not installed.
     */
    private static Resources getResources(Context context, String packageName) {
        Resources res;
        if (context.getPackageName().equals(packageName)) {
            res = context.getResources();
        } else {
            try {
                res = context.getPackageManager().getResourcesForApplication(packageName);
            } catch (PackageManager.NameNotFoundException ex) {
                ex.printStackTrace();
                res = null;
            }
        }
        return res;
    }

    /**
     * Focus is requested first so the soft keyboard has a target; null arguments make the call a
     * no-op.
     */
    public static void showKeyboard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        view.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(view, 0);
    }

    /**
     * Uses the view's window token, so hiding has no effect on a view not attached to a window.
     */
    public static void hideKeyboard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

    }

    /**
     * Runs on a background AsyncTask, since fetching an InstanceID token blocks on the network.
     */
    public static void registerPush(Context context) {
        new AsyncTask<Context, Void, Void>() {
            @Override
            protected Void doInBackground(Context... params) {
                Context context = params[0];
                Settings_ prefs = new Settings_(context);
                String androidRegId = prefs.pushToken().get();

                // A stored token is reused; on failure the stored value is removed so the next
                // call tries again.
                if (TextUtils.isEmpty(androidRegId)) {
                    try {
                        InstanceID instanceID = InstanceID.getInstance(context);
                        androidRegId = instanceID.getToken(SplashScreen.SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                        prefs.pushToken().put(androidRegId);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        prefs.pushToken().remove();
                    }
                }

                // Whether cached or fresh, a non-empty token is copied into DeviceState, marked
                // dirty and saved synchronously on every call.
                if (!TextUtils.isEmpty(androidRegId)) {
                    DeviceState deviceState = DeviceState.getInstance(context);
                    if (deviceState != null) {
                        deviceState.regId = androidRegId;
                        deviceState.isDirty = true;
                        deviceState.saveSync(context);
                    }
                }
                return null;
            }
        }.execute(context);
    }

    /**
     * Before Lollipop, or when the usage access settings screen does not exist, blocking is
     * treated as allowed. Otherwise only MODE_ALLOWED for the usage stats op counts; MODE_DEFAULT
     * or MODE_IGNORED give false.
     */
    public static boolean isPermissionForBlocking(Context context) {
        boolean granted = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !CheckPermission.isExistActionUsageAccessSettings) {
            granted = true;
        } else {
            try {
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
                AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName);
                if (mode == AppOpsManager.MODE_ALLOWED) {
                    granted = true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
        return granted;
    }

    public static boolean isCallable(Context context, String action) {
        Intent intent = new Intent(action);
        return isCallable(context, intent);
    }

    /**
     * MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, the ones an implicit
     * startActivity can reach.
     */
    public static boolean isCallable(Context context, Intent intent) {
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Wraps a plain-text share in a chooser titled with the share string; the flag removes the
     * chosen activity when its task is reset.
     */
    public static Intent getShareIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        return Intent.createChooser(intent, context.getString(R.string.share));
    }
}
