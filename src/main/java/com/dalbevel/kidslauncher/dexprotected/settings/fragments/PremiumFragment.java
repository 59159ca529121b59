/*
 * Shows the premium subscription screen: the status title, monthly and annual purchase buttons
 * with their prices, a restore button, a rate-app link and feature descriptions. onViewCreated
 * first sets which controls are visible through updatePremiumState, then wires the click handlers.
 * Every billing action goes through the PremiumHelper owned by the host activity, which must
 * implement SettingsFragmentToActivity. If the helper is not yet initialized, the handler asks it
 * to set up again and runs the action in the setup callback.
 */
package com.dalbevel.kidslauncher.dexprotected.settings.fragments;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.dexprotected.PortraitIfPhoneActivity;
import com.dalbevel.kidslauncher.dexprotected.premium.PremiumHelper;
import com.dalbevel.kidslauncher.dexprotected.premium.util.IabHelper;
import com.dalbevel.kidslauncher.dexprotected.premium.util.IabResult;
import com.dalbevel.kidslauncher.dexprotected.settings.SettingsFragmentToActivity;
import com.dalbevel.kidslauncher.dexprotected.utils.Utils;

public class PremiumFragment extends SettingsFragment {
    public static final String TAG = "premiumfragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework would not invoke onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getActionTitle());
    }

    private int getActionTitle() {
        return R.string.menu_premium;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.device_settings, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.premium, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        updatePremiumState(view);

        Button buy_monthly = (Button) view.findViewById(R.id.buy_monthly_subscription);
        Button buy_annual = (Button) view.findViewById(R.id.buy_annual_subscription);
        View restore_subscription = view.findViewById(R.id.subscription_restore);
        View rate = view.findViewById(R.id.premium_review);
        // The rate link is visible only to paying, non-trial subscribers, as decided in
        // updatePremiumState.
        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.rateApp(getActivity());
            }
        });

        // The helper supplies the price string, which is filled into the placeholder of the button
        // label resource.
        buy_monthly.setText(getString(R.string.buy_monthly_subscription,
                getPremiumHelper().getMonthlyPrice(getActivity())));

        buy_annual.setText(getString(R.string.buy_annual_subscription,
                getPremiumHelper().getAnnualPrice(getActivity())));

        restore_subscription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getPremiumHelper().isHelperInitialized()) {
                    getPremiumHelper().restorePremium();
                } else {
                    // The action runs inside the setup callback whether or not IabResult reports
                    // success.
                    getPremiumHelper().reInitializeHelper(new IabHelper.OnIabSetupFinishedListener() {
                        @Override
                        public void onIabSetupFinished(IabResult result) {
                            getPremiumHelper().restorePremium();
                        }
                    });
                }
            }
        });

        buy_monthly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host activity must be a PortraitIfPhoneActivity. The click is logged as an
                // analytics event with the plan name before the purchase starts.
                PortraitIfPhoneActivity activity = (PortraitIfPhoneActivity) getActivity();
                activity.analyticsUtil.addEventClickBuyPremium("monthly");
                if (getPremiumHelper().isHelperInitialized()) {
                    getPremiumHelper().buyMonthlySubscription();
                } else {
                    getPremiumHelper().reInitializeHelper(new IabHelper.OnIabSetupFinishedListener() {
                        @Override
                        public void onIabSetupFinished(IabResult result) {
                            getPremiumHelper().buyMonthlySubscription();
                        }
                    });
                }
            }
        });

        buy_annual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PortraitIfPhoneActivity activity = (PortraitIfPhoneActivity) getActivity();
                activity.analyticsUtil.addEventClickBuyPremium("annual");
                if (getPremiumHelper().isHelperInitialized()) {
                    getPremiumHelper().buyAnnualSubscription();
                } else {
                    getPremiumHelper().reInitializeHelper(new IabHelper.OnIabSetupFinishedListener() {
                        @Override
                        public void onIabSetupFinished(IabResult result) {
                            getPremiumHelper().buyAnnualSubscription();
                        }
                    });
                }
            }
        });

        TextView calendar_text = (TextView) view.findViewById(R.id.premium_calendar_text);
        // The resource text goes through Html.fromHtml, so markup stored in the string appears as
        // styled text in the TextView.
        calendar_text.setText(Html.fromHtml(getText(R.string.premium_calendar).toString()));

        TextView limits_text = (TextView) view.findViewById(R.id.premium_limits_text);
        limits_text.setText(Html.fromHtml(getText(R.string.premium_time_limits).toString()));

        TextView tracking_text = (TextView) view.findViewById(R.id.premium_tracking_text);
        tracking_text.setText(Html.fromHtml(getText(R.string.premium_tracking).toString()));

        TextView remote_text = (TextView) view.findViewById(R.id.premium_remote_text);
        remote_text.setText(Html.fromHtml(getText(R.string.premium_remote).toString()));

        TextView schedule_text = (TextView) view.findViewById(R.id.premium_schedule_text);
        schedule_text.setText(Html.fromHtml(getText(R.string.premium_schedule).toString()));

        TextView base_block_text = (TextView) view.findViewById(R.id.base_block_text);
        base_block_text.setText(Html.fromHtml(getText(R.string.base_block).toString()));

    }

    /**
     * Picks one of three layouts. If premium comes from a trial order, the screen shows the days
     * left and keeps the buy and restore buttons. If it is a paid subscription, it shows the days
     * left and the rate link and hides the buy buttons. If there is no premium, it shows the
     * generic title and offers purchase.
     */
    public void updatePremiumState(View view) {
        TextView premium_title = (TextView) view.findViewById(R.id.premium_title);
        PremiumHelper helper = getPremiumHelper();
        if (helper.isPremium()) {
            int daysLeft = helper.getDaysLeft();
            // daysLeft serves as both the plural quantity and the format argument. For example, 1
            // chooses the singular form and 5 the plural form, each with the number filled in.
            String premium_days_left = getResources().getQuantityString(
                    R.plurals.premium_days_left, daysLeft, daysLeft);

            premium_title.setText(premium_days_left);

            if (helper.isTrialOrderId()) {
                view.findViewById(R.id.premium_review).setVisibility(View.GONE);
                view.findViewById(R.id.buy_annual_subscription).setVisibility(View.VISIBLE);
                view.findViewById(R.id.buy_monthly_subscription).setVisibility(View.VISIBLE);
                view.findViewById(R.id.subscription_restore).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.premium_review).setVisibility(View.VISIBLE);
                view.findViewById(R.id.buy_annual_subscription).setVisibility(View.GONE);
                view.findViewById(R.id.buy_monthly_subscription).setVisibility(View.GONE);
                view.findViewById(R.id.subscription_restore).setVisibility(View.GONE);
            }
        } else {
            premium_title.setText(R.string.premium_title);

            view.findViewById(R.id.premium_review).setVisibility(View.GONE);
            view.findViewById(R.id.buy_annual_subscription).setVisibility(View.VISIBLE);
            view.findViewById(R.id.buy_monthly_subscription).setVisibility(View.VISIBLE);
            view.findViewById(R.id.subscription_restore).setVisibility(View.VISIBLE);
        }
    }

    private PremiumHelper getPremiumHelper() {
        // Throws ClassCastException if the host activity does not implement
        // SettingsFragmentToActivity. The helper is looked up again on each call, never cached.
        SettingsFragmentToActivity settingsFragmentToActivity = (SettingsFragmentToActivity) getActivity();
        return settingsFragmentToActivity.getPremiumHelper();
    }

    @Override
    public void setActionBarThenMenuClosed() {
        // Restores the premium title after the options menu closes, as onResume does.
        super.setActionBarThenMenuClosed();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getActionTitle());
    }

}
