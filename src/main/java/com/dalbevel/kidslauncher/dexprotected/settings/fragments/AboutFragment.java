/*
 * Settings screen that shows the app version and three links: rating, error reporting by email,
 * and a social page. onCreateView inflates the layout and logs a page-view analytics event, and
 * onViewCreated then attaches the link listeners. The action bar title is set to the about string
 * on resume and again when the menu closes. The fragment also adds its own options menu.
 */
package com.dalbevel.kidslauncher.dexprotected.settings.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.dexprotected.PortraitIfPhoneActivity;
import com.dalbevel.kidslauncher.dexprotected.utils.LogUtil;

public class AboutFragment extends SettingsFragment {
    public static final String TAG = "aboutfragment";


    /**
     * Returns a string resource id, not text, and both title-setting paths use it so they always
     * show the same title.
     */
    private int getActionTitle() {
        return R.string.menu_about;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu below would not be invoked for this fragment.
        setHasOptionsMenu(true);
    }


    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getActionTitle());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.about, container, false);
        // Stays empty if the package lookup fails, and the version line is still formatted with
        // that empty value.
        String version = "";
        TextView versionTxt = (TextView) v.findViewById(R.id.about_version);
        try {
            Context context = getActivity().getApplicationContext();
            version = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // about_version is a format string that takes the version name as its single argument.
        versionTxt.setText(String.format(getResources().getString(R.string.about_version), version));

        if (getActivity() != null) {
            ((PortraitIfPhoneActivity) getActivity()).analyticsUtil.addEvent("View about page", null);
        }
        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Runs after onCreateView has returned the layout, so each findViewById call below finds
        // the views inflated there.
        initRateButton(v);
        initSupportButton(v);
        initFacebookButton(v);
    }

    private void initFacebookButton(View v) {
        View about_facebook_link = v.findViewById(R.id.about_facebook);
        about_facebook_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent facebookIntent;
                try {
                    // Open the page in the Facebook app if it is installed, otherwise in the browser
                    getActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0);
                    facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/100000000000000"));
                } catch (Exception e) {
                    facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.about_facebook_link)));
                }
                // Both branches start the intent through the inherited safeActivityStart, not
                // through startActivity directly.
                safeActivityStart(facebookIntent);
            }
        });
    }

    private void initSupportButton(View v) {
        View supportButton = v.findViewById(R.id.about_error_link);
        supportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs on each click, so the activity current at the time of the click is the one
                // passed.
                LogUtil.sendEmail(getActivity());
            }
        });
    }

    private void initRateButton(View v) {
        View rateButton = v.findViewById(R.id.about_rate_link);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((PortraitIfPhoneActivity) getActivity()).analyticsUtil.addEvent("About app rate", null);
                rate();
            }
        });
        rateButton.setVisibility(View.GONE);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the about_settings items before the parent gets its turn at the menu.
        inflater.inflate(R.menu.about_settings, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Sets the about title after the parent's handling, so this title is the one left showing.
     */
    @Override
    public void setActionBarThenMenuClosed() {
        super.setActionBarThenMenuClosed();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getActionTitle());
    }


}
