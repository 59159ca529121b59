/*
 * Edits the lock flag, lock message and weekday/weekend time limits of one LimitedTimeContent (an
 * App, a CategoryBlock or the device-wide DeviceState) received through the fragment arguments.
 * onCreate inflates the preference XML and looks up the rows, onActivityCreated fills them via
 * initAllViews, and onResume reapplies premium gating through updatePremiumUI. Checkbox toggles,
 * time-picker dialogs and preference changes write straight into the content object and only raise
 * the mChanged flag. onPause uploads the content with saveToParse when that flag is set.
 * Weekend-day toggles are the exception: they change the shared DeviceState and save it at once.
 */
package com.dalbevel.kidslauncher.dexprotected.settings.fragments;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TimePicker;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.content.App;
import com.dalbevel.kidslauncher.content.CategoryBlock;
import com.dalbevel.kidslauncher.content.DeviceState;
import com.dalbevel.kidslauncher.content.LimitedTimeContent;
import com.dalbevel.kidslauncher.dexprotected.PortraitIfPhoneActivity;
import com.dalbevel.kidslauncher.dexprotected.prefs.TrialPref_;
import com.dalbevel.kidslauncher.dexprotected.settings.SettingsActivity;
import com.dalbevel.kidslauncher.dexprotected.settings.SettingsFragmentToActivity;
import com.dalbevel.kidslauncher.dexprotected.utils.NPException;
import com.dalbevel.kidslauncher.dexprotected.utils.Utils;
import com.dalbevel.kidslauncher.dexprotected.widgets.ButtonPreference;
import com.dalbevel.kidslauncher.dexprotected.widgets.CheckBoxPreference;
import com.dalbevel.kidslauncher.dexprotected.widgets.DayPickerCategory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for preference changes, checkbox toggles, allowed-time clicks, interval
 * from/to clicks and the category-name click. Every handler dispatches on the preference key, so
 * the key constants below are the single link between XML rows and behaviour.
 */
public class TimeLimitsFragment extends SettingsFragment implements
        Preference.OnPreferenceChangeListener, CheckBoxPreference.OnCheckedChangeListener,
        CheckBoxPreference.OnCustomClickListener, CheckBoxPreference.OnIntervalClickListener,
        Preference.OnPreferenceClickListener {

    public static final String TAG = "devicelimitsfragment";

    /**
     * Argument key that newInstance writes the parcelled content under and getContent reads it
     * back from.
     */
    public static final String KEY_CONTENT = "content_key";
    /**
        PREFERENCE KEYS
    */
    private static String LIMITS_LOCK = "limits_lock";

    /**
     * These key strings are both looked up with findPreference in onCreate and compared with
     * getKey() in the handlers, so the XML keys and these values must stay identical.
     */
    private static String LIMITS_LOCK_TEXT = "limits_lock_text";

    private static String LIMITS_WEEKDAY_ALLOWED_TIME = "limits_weekday_allowed_time";

    private static String LIMITS_WEEKDAY_CAN_RUN = "limits_weekday_can_run";

    private static String LIMITS_WEEKEND_ALLOWED_TIME = "limits_weekend_allowed_time";

    private static String LIMITS_WEEKEND_CAN_RUN = "limits_weekend_can_run";

    /**
     * Unlike the other keys this one is final, which it must be because onPreferenceClick uses it
     * as a switch case label and Java requires a compile-time constant there.
     */
    private static final String LIMITS_CATEGORY_NAME = "limits_category_name";

    /**
     * True when the activity's active tab is a TimeLimitsFragment. Recomputed in onResume and
     * onOptionsItemSelected; it decides whether the menu is enabled and whether Up pops the back
     * stack.
     */
    private boolean fromMenu;

    private Preference mLock;

    private EditTextPreference mLockText;

    private PreferenceCategory mWeekdayCategory;

    private CheckBoxPreference mWeekdayAllowedTime;

    private CheckBoxPreference mWeekdayCanRun;

    private DayPickerCategory mWeekendCategory;

    private CheckBoxPreference mWeekendAllowedTime;

    private CheckBoxPreference mWeekendCanRun;

    private ButtonPreference mBuyPremium;

    private Preference mCategoryTitle;

    /**
     * Besides backing getContent, it is used directly for instanceof tests that choose titles, the
     * category row and analytics labels; for a DeviceState those tests see the parcelled copy's
     * type.
     */
    private LimitedTimeContent mContent;

    /**
     * Dirty flag raised by saveChanges; onPause uploads only when it is set and then clears it.
     */
    private boolean mChanged = false;

    /**
     * Created in initAllViews, so enableOneDayPremium depends on initAllViews having run with
     * non-null content.
     */
    TrialPref_ trialPref;

    public static final String KEY_FULL_BLOCK_DEVICE = "full_block_device";
    public static final String KEY_FULL_BLOCK_DEVICE_TEXT = "full_block_device_text";

    /**
     * Installed on each limit row's premium radio by updatePremiumUI; a tap starts the purchase
     * flow.
     */
    private View.OnClickListener onPremiumRadioClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            buyPremium();
        }
    };

    /**
     * Stores the content as a Parcelable argument, so it is still available when the system
     * recreates the fragment; getContent reads it lazily from there.
     */
    public static TimeLimitsFragment newInstance(LimitedTimeContent content) {
        Bundle args = new Bundle();
        args.putParcelable(KEY_CONTENT, content);

        TimeLimitsFragment blockFragment = new TimeLimitsFragment();
        blockFragment.setArguments(args);

        return blockFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called first so mContent is loaded before the instanceof checks below and the analytics
        // call at the end.
        getContent();
        addPreferencesFromResource(R.xml.preferences_time_limits);

        mLock = findPreference(LIMITS_LOCK);
        // The lock section title depends on the content type; any other type keeps the title from
        // the XML.
        PreferenceCategory lockTitle = (PreferenceCategory) findPreference("limits_lock_title");
        if (mContent instanceof App) {
            lockTitle.setTitle(getResources().getString(R.string.lock_application));
        } else if (mContent instanceof CategoryBlock) {
            lockTitle.setTitle(getResources().getString(R.string.lock_category));
        } else if (mContent instanceof DeviceState) {
            lockTitle.setTitle(getResources().getString(R.string.lock_device));
        }
        mLockText = (EditTextPreference) findPreference(LIMITS_LOCK_TEXT);

        mWeekdayCategory = (PreferenceCategory) findPreference("limits_weekday_category");
        mWeekdayAllowedTime = (CheckBoxPreference) findPreference(LIMITS_WEEKDAY_ALLOWED_TIME);
        mWeekdayCanRun = (CheckBoxPreference) findPreference(LIMITS_WEEKDAY_CAN_RUN);

        mWeekendCategory = (DayPickerCategory) findPreference("limits_weekend_category");
        mWeekendAllowedTime = (CheckBoxPreference) findPreference(LIMITS_WEEKEND_ALLOWED_TIME);
        mWeekendCanRun = (CheckBoxPreference) findPreference(LIMITS_WEEKEND_CAN_RUN);

        mBuyPremium = (ButtonPreference) findPreference("limits_buy_premium");

        mCategoryTitle = findPreference(LIMITS_CATEGORY_NAME);
        // The category-name row exists only for a CategoryBlock and is removed otherwise, which is
        // what lets onPreferenceClick cast mContent to CategoryBlock.
        if (mContent instanceof CategoryBlock) {
            mCategoryTitle.setOnPreferenceClickListener(this);
        } else {
            getPreferenceScreen().removePreference(mCategoryTitle);
        }

        // Reports the screen view with the content's object name; mContent must be non-null here
        // or this throws.
        getInterfaceToActivity().getAnalytics().pageTimeLimitsViewed(mContent.getObjectName());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume because the active tab can change while this fragment is in the
        // back stack.
        fromMenu = getInterfaceToActivity().getActiveTab() instanceof TimeLimitsFragment;
        SettingsActivity activity = (SettingsActivity)getActivity();
        // The activity must be a SettingsActivity; the cast throws otherwise.
        activity.onFragmentChanged(getTag());
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitle());
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setSubtitle(null);

        // The category title is recomputed on each resume rather than once in onCreate, so
        // returning from the category editor shows the current value.
        if (mContent instanceof CategoryBlock)
            mCategoryTitle.setSummary(Utils.getCategoryTitle(getActivity(), ((CategoryBlock)mContent).getCategory()));

        // When this screen was pushed from another screen rather than shown as the active tab, the
        // menu is disabled.
        if (!fromMenu)
            getInterfaceToActivity().disableMenu();
        else
            getInterfaceToActivity().enableMenu();

        // Runs after initAllViews in the lifecycle, so its premium-aware states override the ones
        // initAllViews set.
        updatePremiumUI();
    }

    /**
     * Applies a checkbox toggle to the model. Without premium, toggling the weekday allowed time
     * also sets the weekend flag, keeping both in step. For CAN_RUN the row swaps its summary for
     * its from/to interval. The preference may be null, as from the allowed-time picker, in which
     * case only the model changes. The edit is always marked for upload.
     */
    private void setTimeLimitEnabled(CheckBoxPreference preference, boolean enabled, DayType dayType, LimitType limitType) {
        LimitedTimeContent content = getContent();
        if (dayType.equals(DayType.WEEKDAY)) {
            if (limitType.equals(LimitType.ALLOWED_TIME)) {
                content.setIsWeekdayAllowed(enabled);
                if (!isPremium()) {
                    content.setIsWeekendAllowed(enabled);
                }
            } else {
                if (preference != null) {
                    if (enabled) {
                        preference.setSummaryVisibility(View.GONE);
                        preference.setTimeIntervalVisibility(View.VISIBLE);
                    } else {
                        preference.setTimeIntervalVisibility(View.GONE);
                        preference.setSummaryVisibility(View.VISIBLE);
                    }
                }
                content.setIsWeekdayCanRun(enabled);
            }
        } else {
            if (limitType.equals(LimitType.ALLOWED_TIME)) {
                content.setIsWeekendAllowed(enabled);
            } else {
                if (preference != null) {
                    if (enabled) {
                        preference.setSummaryVisibility(View.GONE);
                        preference.setTimeIntervalVisibility(View.VISIBLE);
                    } else {
                        preference.setTimeIntervalVisibility(View.GONE);
                        preference.setSummaryVisibility(View.VISIBLE);
                    }
                }
                content.setIsWeekendCanRun(enabled);
            }
        }

        // Refreshes the allowed-time summary for this day type even after a CAN_RUN toggle.
        updateAllowedTimePreference(dayType);
        // Without premium the weekday change may have been copied to the weekend, so its summary
        // is refreshed too.
        if (!isPremium()) {
            updateAllowedTimePreference(DayType.WEEKEND);
        }

        saveChanges();
    }

    /**
     * Converts the picked clock time to minutes since midnight, e.g. 7:30 gives 7*60+30 = 450, and
     * stores it as the chosen end of the interval.
     */
    private TimePickerDialog.OnTimeSetListener getTimePickerListener(final DayType dayType, final TimeType timeType) {
        return new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                setCanRunTime(dayType, timeType, hourOfDay * 60 + minute);
            }
        };
    }

    /**
     * Picking either end switches the can-run limit on, updates only that end's text, and checks
     * the row so the UI matches the model.
     */
    private void setCanRunTime(DayType dayType, TimeType timeType, int time) {
        LimitedTimeContent content = getContent();
        if (dayType.equals(DayType.WEEKDAY)) {
            content.setIsWeekdayCanRun(true);
            if (timeType.equals(TimeType.TIME_FROM)) {
                content.setWeekdayTimeFrom(time);
                mWeekdayCanRun.setFromText(getDeviceWeekdayTimeFrom(content));
            } else {
                content.setWeekdayTimeTo(time);
                mWeekdayCanRun.setToText(getDeviceWeekdayTimeTo(content));
            }
            mWeekdayCanRun.setChecked(true);
        } else {
            content.setIsWeekendCanRun(true);
            if (timeType.equals(TimeType.TIME_FROM)) {
                content.setWeekendTimeFrom(time);
                mWeekendCanRun.setFromText(getDeviceWeekendTimeFrom(content));
            } else {
                content.setWeekendTimeTo(time);
                mWeekendCanRun.setToText(getDeviceWeekendTimeTo(content));
            }
            mWeekendCanRun.setChecked(true);
        }
        saveChanges();
    }

    /**
     * The picker is used for a duration, not a clock time: 1:45 becomes 105 minutes. Without
     * premium a weekday value is also written to the weekend. The limit is then switched on
     * through setTimeLimitEnabled, which also refreshes the summaries.
     */
    private TimePickerDialog.OnTimeSetListener getAllowedTimeListener(final DayType dayType) {
        return new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                LimitedTimeContent content = getContent();

                if (dayType.equals(DayType.WEEKDAY)) {
                    content.setWeekdayAllowedTime(hourOfDay * 60 + minute);
                    if (!isPremium())
                        content.setWeekendAllowedTime(hourOfDay * 60 + minute);
                } else {
                    content.setWeekendAllowedTime(hourOfDay * 60 + minute);
                }

                // Passes null for the row because the ALLOWED_TIME branch never touches the
                // preference.
                setTimeLimitEnabled(null, true, dayType, LimitType.ALLOWED_TIME);
                saveChanges();
            }
        };
    }

    /**
     * Rewrites one summary from the model, showing the unlimited text when that day's flag is off.
     */
    private void updateAllowedTimePreference(DayType dayType) {
        LimitedTimeContent content = getContent();
        if (dayType.equals(DayType.WEEKDAY)) {
            mWeekdayAllowedTime.setSummary(getDeviceWeekdayAllowedTime(content));
        } else {
            mWeekendAllowedTime.setSummary(getDeviceWeekendAllowedTime(content));
        }
    }

    /**
     * Shows the formatted duration only when the flag is on; otherwise the unlimited string,
     * whatever minutes are stored.
     */
    private String getDeviceWeekdayAllowedTime(LimitedTimeContent content) {
        return content.getIsWeekdayAllowed() ? getTime(content.getWeekdayAllowedTime()) : getString(R.string.unlimited);
    }

    private String getDeviceWeekendAllowedTime(LimitedTimeContent content) {
        return content.getIsWeekendAllowed() ? getTime(content.getWeekendAllowedTime()) : getString(R.string.unlimited);
    }

    /**
     * These four format one interval end as H:MM inside its from/to template.
     */
    private String getDeviceWeekdayTimeFrom(LimitedTimeContent content) {
        return getSimpleTime(content.getWeekdayTimeFrom(), R.string.app_time_limit_user_time_from);
    }

    private String getDeviceWeekendTimeFrom(LimitedTimeContent content) {
        return getSimpleTime(content.getWeekendTimeFrom(), R.string.app_time_limit_user_time_from);
    }

    private String getDeviceWeekdayTimeTo(LimitedTimeContent content) {
        return getSimpleTime(content.getWeekdayTimeTo(), R.string.app_time_limit_user_time_to);
    }

    private String getDeviceWeekendTimeTo(LimitedTimeContent content) {
        return getSimpleTime(content.getWeekendTimeTo(), R.string.app_time_limit_user_time_to);
    }

    private boolean isLocked() {
        return getContent().isBlocked;
    }

    /**
     * Writes the field directly and only marks the change; the upload happens in onPause.
     */
    private void setBlockText(String value) {
        LimitedTimeContent content = getContent();
        content.udBlockText = value;
        saveChanges();
    }

    /**
     * Despite the name it persists nothing; it raises the flag that saveToParse checks.
     */
    private void saveChanges() {
        mChanged = true;
    }

    /**
     * Does nothing without pending edits. For an App it first drops the cached icon. The sync flag
     * is taken from the activity for the current device state. The type test uses mContent while
     * the save uses the argument.
     */
    private void saveToParse(LimitedTimeContent content) throws NPException {
        if (mChanged) {
            if (mContent instanceof App) {
                ((App) mContent).removeIconFromCache();
            }
            content.saveToParse(getActivity(), getInterfaceToActivity().isSyncEnabled(getDeviceState()));
        }
    }

    /**
     * Long-form duration using the allowed_time_desc template.
     */
    protected String getTime(int n) {
        return getTime(n, R.string.allowed_time_desc);
    }

    /**
     * Hours are unpadded and minutes zero-padded: 545 gives 9 h and 5 min, so "9:05"; 65 gives
     * "1:05". The resource must hold one string placeholder for String.format.
     */
    protected String getSimpleTime(int n, int resId) {
        int hours = getTimeHours(n);
        int minutes = getTimeMinutes(n);
        String limit = hours + ":" + (minutes > 9 ? minutes : "0" + minutes);
        return String.format(getResources().getString(resId), limit);
    }

    /**
     * E.g. 90 gives "1 <time_h> 30 <time_m>" with localized unit strings, then formatted into
     * resId.
     */
    protected String getTime(int n, int resId) {
        int hours = getTimeHours(n);
        int minutes = getTimeMinutes(n);
        String limit = hours + " "
                + getResources().getString(R.string.time_h) + " "
                + (minutes > 9 ? minutes : "0" + minutes) + " "
                + getResources().getString(R.string.time_m);
        return String.format(getResources().getString(resId), limit);
    }

    /**
     * Integer division and modulo split minutes: 450 gives hours 7, and getTimeMinutes gives 30.
     */
    protected int getTimeHours(int n) {
        return n / 60;
    }

    protected int getTimeMinutes(int n) {
        return n % 60;
    }

    /**
     * Queried live on every call, so a purchase or trial change is reflected the next time the UI
     * is rebuilt.
     */
    private boolean isPremium() {
        return getInterfaceToActivity().getPremiumHelper().isPremium();
    }

    @Override
    protected SettingsFragmentToActivity getInterfaceToActivity() {
        return (SettingsFragmentToActivity) getActivity();
    }

    @Override
    public void setActionBarThenMenuClosed() {
        super.setActionBarThenMenuClosed();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getTitle());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Rechecked at press time. When the fragment was not opened from the menu, Up pops the
            // back stack it was pushed on instead of going to the superclass.
            fromMenu = getInterfaceToActivity().getActiveTab() instanceof TimeLimitsFragment;
            if (!fromMenu) {
                getFragmentManager().popBackStack();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * App and CategoryBlock screens use the generic settings title; a DeviceState, or any other
     * type, uses the time-limits title.
     */
    public int getTitle() {
        return ((mContent instanceof App) || (mContent instanceof CategoryBlock)) ?
                R.string.settings : R.string.time_limits;
    }

    /**
     * Lazily reads the content from the fragment arguments, under KEY_CONTENT. For a DeviceState
     * it returns the shared DeviceState.getInstance object, not
     * the parcelled copy, so edits and saves go to the live device state. For App and
     * CategoryBlock it returns the parcelled instance held in mContent.
     */
    public LimitedTimeContent getContent() {
        // Requires arguments to exist, which newInstance guarantees; a fragment built another way
        // would throw here.
        if (mContent == null) {
            mContent = getArguments().getParcelable(KEY_CONTENT);
        }
        return mContent instanceof DeviceState ? getDeviceState() : mContent;
    }

    /**
     * Returns the shared instance, not the parcelled copy, so weekend-day edits and device saves
     * act on the live state.
     */
    @Override
    protected DeviceState getDeviceState() {
        return DeviceState.getInstance(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are filled here rather than in onCreate because TrialPref_ and DeviceState need
        // the attached activity.
        initAllViews();
    }

    public void initAllViews() {

        // Without content there is nothing to edit, so the screen closes via back navigation.
        if (getContent() == null) {
            getActivity().onBackPressed();
        } else {
            trialPref = new TrialPref_(getActivity());

            // The lock row may be a plain CheckBoxPreference or a SwitchPreference depending on
            // the XML; for any other type only the listener and the enabled state are applied.
            if (mLock instanceof android.preference.CheckBoxPreference)
                ((android.preference.CheckBoxPreference)mLock).setChecked(isLocked());
            else if (mLock instanceof SwitchPreference)
                ((SwitchPreference)mLock).setChecked(isLocked());
            // A locked content disables every limit row, matching the behaviour of the lock toggle
            // in onPreferenceChange.
            setLockEnabled(isLocked());
            mLock.setOnPreferenceChangeListener(this);

            // The same message goes to the edit field and the summary, so the row shows the
            // current text before any edit.
            mLockText.setText(getContent().getUdBlockText(getActivity()));
            mLockText.setSummary(getContent().getUdBlockText(getActivity()));
            mLockText.setOnPreferenceChangeListener(this);

            LimitedTimeContent content = getContent();

            // The weekday allowed body is enabled by its flag alone here; updatePremiumUI, run
            // later from onResume, also requires premium.
            mWeekdayAllowedTime.setPremiumEnabled(isPremium());
            mWeekdayAllowedTime.setChecked(content.getIsWeekdayAllowed());
            mWeekdayAllowedTime.setEnabledBody(content.getIsWeekdayAllowed());
            mWeekdayAllowedTime.setSummary(getDeviceWeekdayAllowedTime(content));
            mWeekdayAllowedTime.setOnCheckedChangeListener(this);
            mWeekdayAllowedTime.setOnCustomClickListener(this);

            mWeekdayCanRun.setPremiumEnabled(isPremium());
            mWeekdayCanRun.setFromText(getDeviceWeekdayTimeFrom(content));
            mWeekdayCanRun.setToText(getDeviceWeekdayTimeTo(content));
            mWeekdayCanRun.setChecked(content.getIsWeekdayCanRun());
            // The interval is shown and editable only when the can-run flag is on and premium is
            // active; otherwise the summary text shows.
            mWeekdayCanRun.setEnabledBody(content.getIsWeekdayCanRun() && isPremium());
            mWeekdayCanRun.setSummaryVisibility(content.getIsWeekdayCanRun() && isPremium() ? View.GONE : View.VISIBLE);
            mWeekdayCanRun.setTimeIntervalVisibility(content.getIsWeekdayCanRun() && isPremium() ? View.VISIBLE : View.GONE);
            mWeekdayCanRun.setOnCheckedChangeListener(this);
            mWeekdayCanRun.setOnIntervalClickListener(this);

            // weekendsOfWeek is a string of day numbers. With "1", checking day 7 makes it "17",
            // and unchecking day 1 then makes it "7".
            mWeekendCategory.setWeekends(getDeviceState().weekendsOfWeek);
            mWeekendCategory.setOnDayToggleCheck(new DayPickerCategory.OnDayToggleCheck() {
                @Override
                public void onDayToggleCheck(int weekDay, boolean isChecked) {
                    DeviceState deviceState = getDeviceState();
                    // The contains checks keep a day from being added twice or removed when
                    // absent.
                    if (isChecked && !deviceState.weekendsOfWeek.contains(Integer.toString(weekDay)))
                        deviceState.weekendsOfWeek = deviceState.weekendsOfWeek + weekDay;
                    else if (!isChecked && deviceState.weekendsOfWeek.contains(Integer.toString(weekDay)))
                        deviceState.weekendsOfWeek = deviceState.weekendsOfWeek.replace(Integer.toString(weekDay), "");
                    // Saved immediately, bypassing mChanged, because this edits the shared
                    // DeviceState rather than the screen's content; a failure is only printed.
                    try {
                        deviceState.saveToParse(getActivity(), getInterfaceToActivity().isSyncEnabled(deviceState));
                    } catch (NPException e) {
                        e.printStackTrace();
                    }
                }
            });
            mWeekendAllowedTime.setPremiumEnabled(isPremium());
            mWeekendAllowedTime.setChecked(content.getIsWeekendAllowed());
            mWeekendAllowedTime.setEnabledBody(content.getIsWeekendAllowed() && isPremium());
            mWeekendAllowedTime.setSummary(getDeviceWeekendAllowedTime(content));
            mWeekendAllowedTime.setOnCheckedChangeListener(this);
            mWeekendAllowedTime.setOnCustomClickListener(this);

            mWeekendCanRun.setPremiumEnabled(isPremium());
            mWeekendCanRun.setTimeIntervalVisibility(View.VISIBLE);
            mWeekendCanRun.setFromText(getDeviceWeekendTimeFrom(content));
            mWeekendCanRun.setToText(getDeviceWeekendTimeTo(content));
            mWeekendCanRun.setChecked(content.getIsWeekendCanRun());
            mWeekendCanRun.setSummaryVisibility(content.getIsWeekendCanRun() && isPremium() ? View.GONE : View.VISIBLE);
            mWeekendCanRun.setTimeIntervalVisibility(content.getIsWeekendCanRun() && isPremium() ? View.VISIBLE : View.GONE);
            mWeekendCanRun.setOnCheckedChangeListener(this);
            mWeekendCanRun.setOnIntervalClickListener(this);

            // Removes or wires the buy-premium row for the current premium state.
            updatePremiumButton();
        }
    }

    /**
     * Uploads any pending edits when leaving the screen. The flag is cleared even if the save
     * threw, so a failed save is not retried unless something is edited again.
     */
    @Override
    public void onPause() {
        super.onPause();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(null);
        try {
            saveToParse(getContent());
        } catch (NPException e) {
            e.printStackTrace();
        }
        mChanged = false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.device_settings, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Returning true lets the framework accept the new value; unknown keys return false and reject
     * the change.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        boolean result = true;
        if (LIMITS_LOCK.equals(key)) {
            // The lock row supplies a Boolean; the model flag and the enabled state of the limit
            // rows change together.
            boolean isBlocked = ((Boolean) newValue).booleanValue();
            LimitedTimeContent content = getContent();
            content.isBlocked = isBlocked;
            setLockEnabled(isBlocked);
            saveChanges();
        } else if (LIMITS_LOCK_TEXT.equals(key)) {
            String text = (String) newValue;
            setBlockText(text);
            // Set by hand because EditTextPreference does not update its summary itself.
            preference.setSummary(text);
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Only the category-name row gets this listener, in onCreate, so mContent is a
        // CategoryBlock whenever that case runs.
        switch (preference.getKey()) {
            case LIMITS_CATEGORY_NAME:
                String category = ((CategoryBlock) mContent).getCategory();
                // Opens the editor for this category, passing its identifier.
                Fragment fragment = EditCategoryFragment.build(category);
                ((SettingsActivity) getActivity()).replaceFragment(fragment, true, EditCategoryFragment.TAG);
                return true;
        }
        return false;
    }

    @Override
    public void OnCheckedChange(CheckBoxPreference preference, boolean isChecked) {
        if (LIMITS_WEEKDAY_ALLOWED_TIME.equals(preference.getKey())) {
            setTimeLimitEnabled(preference, isChecked, DayType.WEEKDAY, LimitType.ALLOWED_TIME);
        } else if (LIMITS_WEEKDAY_CAN_RUN.equals(preference.getKey())) {
            setTimeLimitEnabled(preference, isChecked, DayType.WEEKDAY, LimitType.CAN_RUN);
        } else if (LIMITS_WEEKEND_ALLOWED_TIME.equals(preference.getKey())) {
            setTimeLimitEnabled(preference, isChecked, DayType.WEEKEND, LimitType.ALLOWED_TIME);
        } else if (LIMITS_WEEKEND_CAN_RUN.equals(preference.getKey())) {
            setTimeLimitEnabled(preference, isChecked, DayType.WEEKEND, LimitType.CAN_RUN);
        }
    }

    @Override
    public void onCustomClick(Preference preference, boolean isPremium) {
        if (LIMITS_WEEKDAY_ALLOWED_TIME.equals(preference.getKey())) {
            TimePickerDialog dialog = new TimePickerDialog(getActivity(), getAllowedTimeListener(DayType.WEEKDAY), getTimeHours(getContent().getWeekdayAllowedTime()), getTimeMinutes(getContent().getWeekdayAllowedTime()), true);
            dialog.show();
        } else if (LIMITS_WEEKEND_ALLOWED_TIME.equals(preference.getKey())) {
            TimePickerDialog dialog = new TimePickerDialog(getActivity(), getAllowedTimeListener(DayType.WEEKEND), getTimeHours(getContent().getWeekendAllowedTime()), getTimeMinutes(getContent().getWeekendAllowedTime()), true);
            dialog.show();
        }
    }

    @Override
    public void onFromClick(Preference preference, boolean isPremium) {
        if (LIMITS_WEEKDAY_CAN_RUN.equals(preference.getKey())) {
            TimePickerDialog dialog = new TimePickerDialog(getActivity(), getTimePickerListener(DayType.WEEKDAY, TimeType.TIME_FROM), getTimeHours(getContent().getWeekdayTimeFrom()), getTimeMinutes(getContent().getWeekdayTimeFrom()), true);
            dialog.show();
        } else if (LIMITS_WEEKEND_CAN_RUN.equals(preference.getKey())) {
            TimePickerDialog dialog = new TimePickerDialog(getActivity(), getTimePickerListener(DayType.WEEKEND, TimeType.TIME_FROM), getTimeHours(getContent().getWeekendTimeFrom()), getTimeMinutes(getContent().getWeekendTimeFrom()), true);
            dialog.show();
        }
    }

    @Override
    public void onToClick(Preference preference, boolean isPremium) {
        if (LIMITS_WEEKDAY_CAN_RUN.equals(preference.getKey())) {
            TimePickerDialog dialog = new TimePickerDialog(getActivity(), getTimePickerListener(DayType.WEEKDAY, TimeType.TIME_TO), getTimeHours(getContent().getWeekdayTimeTo()), getTimeMinutes(getContent().getWeekdayTimeTo()), true);
            dialog.show();
        } else if (LIMITS_WEEKEND_CAN_RUN.equals(preference.getKey())) {
            TimePickerDialog dialog = new TimePickerDialog(getActivity(), getTimePickerListener(DayType.WEEKEND, TimeType.TIME_TO), getTimeHours(getContent().getWeekendTimeTo()), getTimeMinutes(getContent().getWeekendTimeTo()), true);
            dialog.show();
        }
    }

    /**
     * Locking disables both day categories and all four limit rows; unlocking enables them again.
     */
    private void setLockEnabled(boolean isBlocked) {
        boolean isEnabled = !isBlocked;
        mWeekdayCategory.setEnabled(isEnabled);
        mWeekdayAllowedTime.setEnabled(isEnabled);
        mWeekdayCanRun.setEnabled(isEnabled);

        mWeekendCategory.setEnabled(isEnabled);
        mWeekendAllowedTime.setEnabled(isEnabled);
        mWeekendCanRun.setEnabled(isEnabled);
    }

    /**
     * Reapplies premium gating to all four rows. Each checkbox listener is detached around
     * setChecked so that, if setChecked notifies the listener, the refresh does not run
     * setTimeLimitEnabled and mark the content as changed.
     */
    private void updatePremiumUI() {
        LimitedTimeContent content = getContent();
        // Guards against missing content, which initAllViews handles by leaving the screen.
        if (content != null) {
            mWeekdayAllowedTime.setPremiumEnabled(isPremium());
            mWeekdayAllowedTime.setOnPremiumRadioClick(onPremiumRadioClick);
            mWeekdayAllowedTime.setOnCheckedChangeListener(null);
            mWeekdayAllowedTime.setChecked(content.getIsWeekdayAllowed());
            mWeekdayAllowedTime.setEnabledBody(content.getIsWeekdayAllowed() && isPremium());
            mWeekdayAllowedTime.setOnCheckedChangeListener(this);

            mWeekdayCanRun.setPremiumEnabled(isPremium());
            mWeekdayCanRun.setOnCheckedChangeListener(null);
            mWeekdayCanRun.setOnPremiumRadioClick(onPremiumRadioClick);
            mWeekdayCanRun.setChecked(content.getIsWeekdayCanRun());
            mWeekdayCanRun.setEnabledBody(content.getIsWeekdayCanRun() && isPremium());
            mWeekdayCanRun.setOnCheckedChangeListener(this);

            mWeekendAllowedTime.setPremiumEnabled(isPremium());
            mWeekendAllowedTime.setOnPremiumRadioClick(onPremiumRadioClick);
            mWeekendAllowedTime.setOnCheckedChangeListener(null);
            mWeekendAllowedTime.setChecked(content.getIsWeekendAllowed());
            mWeekendAllowedTime.setEnabledBody(content.getIsWeekendAllowed() && isPremium());
            mWeekendAllowedTime.setOnCheckedChangeListener(this);

            mWeekendCanRun.setPremiumEnabled(isPremium());
            mWeekendCanRun.setOnPremiumRadioClick(onPremiumRadioClick);
            mWeekendCanRun.setOnCheckedChangeListener(null);
            mWeekendCanRun.setChecked(content.getIsWeekendCanRun());
            mWeekendCanRun.setEnabledBody(content.getIsWeekendCanRun() && isPremium());
            mWeekendCanRun.setOnCheckedChangeListener(this);

            updatePremiumButton();
        }
    }

    /**
     * Once premium is active the row is removed and the field nulled, so later calls skip it and
     * the row cannot return in this fragment instance.
     */
    private void updatePremiumButton() {
        if (mBuyPremium != null) {
            if (isPremium()) {
                getPreferenceScreen().removePreference(mBuyPremium);
                mBuyPremium.setOnCustomClickListener(null);
                mBuyPremium = null;
            } else {
                // Before opening the purchase flow, logs which kind of screen the tap came from.
                mBuyPremium.setOnCustomClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            JSONObject mixParams = new JSONObject();
                            String source = "Device time limits";
                            if (getContent() instanceof App)
                                source = "App time limits";
                            else if (getContent() instanceof CategoryBlock)
                                source = "Category time limits";
                            mixParams.put("Source", source);
                            ((PortraitIfPhoneActivity)getActivity()).analyticsUtil.addEvent("View premium page", mixParams);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        buyPremium();
                    }
                });
            }
        }
    }

    /**
     * Starts the unlimited purchase through the activity's premium helper.
     */
    private void buyPremium() {
        buyUmlimited();
    }

    private void buyUmlimited() {
        ((SettingsActivity)getActivity()).getPremiumHelper().buyUnlimited();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_SHARE) {
            enableOneDayPremium();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * ALLOWED_TIME selects the single duration value, CAN_RUN the from/to interval.
     */
    private enum LimitType {
        ALLOWED_TIME,
        CAN_RUN
    }

    /**
     * Which end of the can-run interval a picker edits.
     */
    private enum TimeType {
        TIME_TO,
        TIME_FROM
    }

    /**
     * Selects the weekday or the weekend set of fields.
     */
    private enum DayType {
        WEEKDAY,
        WEEKEND
    }

    /**
     * 24 hours in milliseconds, 86,400,000.
     */
    private static final long ONE_DAY = 1000 * 60 * 60 * 24L;
    /**
     * Request code that onActivityResult matches to grant the one-day premium.
     */
    private static final int REQUEST_SHARE = 1001;

    /**
     * Stores an end time 24 hours from now, marks the share offer as used, switches the trial on,
     * then refreshes the rows so the new state is shown.
     */
    private void enableOneDayPremium() {
        ((PortraitIfPhoneActivity)getActivity()).analyticsUtil.addEvent("OneDayTimeLimitsDone", null);
        trialPref.oneDayTrialEndTime().put(System.currentTimeMillis() + ONE_DAY);
        trialPref.isOneDayForShareAvailable().put(false);
        trialPref.isOneDayTrialEnabled().put(true);
        updatePremiumUI();
    }

    /**
     * Public entry point that lets the activity refresh the premium gating after the premium state
     * changes.
     */
    public void updatePremiumState() {
        updatePremiumUI();
    }
}
