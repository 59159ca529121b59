/*
 * Shows a sign-in screen whose button opens a Google OAuth activity for a result, and passes the
 * returned code to OAuthTask with this fragment as the listener. OAuthTask reports back through
 * onLoadFinished with a status string. That status leads to one of four outcomes: a retry dialog,
 * a switch to the next settings fragment, an offer to update Google Play services, or a send-error
 * dialog. The next fragment and the action bar title default to RemoteFragment and remote_control,
 * and setNextFragment and setTitle change them.
 */
package com.dalbevel.kidslauncher.dexprotected.settings.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.dexprotected.auth.ITaskLoaderListener;
import com.dalbevel.kidslauncher.dexprotected.auth.OAuthTask;
import com.dalbevel.kidslauncher.dexprotected.pincode.OAuthGoogleActivity;
import com.dalbevel.kidslauncher.dexprotected.pincode.OAuthGoogleActivity_;
import com.dalbevel.kidslauncher.dexprotected.settings.SettingsActivity;
import com.dalbevel.kidslauncher.dexprotected.sync.SyncUtils;
import com.dalbevel.kidslauncher.dexprotected.utils.LogUtil;

public class SignInFragment extends SettingsFragment
        implements View.OnClickListener, ITaskLoaderListener {

    public static final String TAG = "SignInFragment";
    /**
     * The market intent is started through the activity, so a result with this code reaches the
     * host activity's onActivityResult, not this fragment's.
     */
    public static final int REQUEST_NEW_GOOGLE_PLAY_SERVICES = 1002;
    public static final int REQUEST_OAUTH_GOOGLE = 1003;
    /**
     * Kept so that repeated errors do not stack a second retry dialog over one that is still
     * showing.
     */
    private AlertDialog retryDialog;
    /**
     * The fragment class that SettingsActivity switches to after a successful sign-in; it is read
     * only when a STATUS_OK result arrives.
     */
    private Class mNextFragment = RemoteFragment.class;
    private int mTitleResource = R.string.remote_control;

    public static SignInFragment newInstance() {
        return new SignInFragment();
    }

    private int getActionTitle() {
        return mTitleResource;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.sign_in, container, false);
        view.findViewById(R.id.sign_in_sign_in).setOnClickListener(this);
        // The skip button is hidden, so signing in is the only way forward from this screen.
        view.findViewById(R.id.sign_in_skip).setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sign_in_sign_in:
                onSignInClick();
                break;
        }
    }

    private void onSignInClick() {

        Intent intentOAuth = new Intent(getActivity(), OAuthGoogleActivity_.class);
        // Started from the fragment, so the result comes back to this fragment's onActivityResult
        // under REQUEST_OAUTH_GOOGLE.
        startActivityForResult(intentOAuth, REQUEST_OAUTH_GOOGLE);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.device_settings, menu);
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public void setActionBarThenMenuClosed() {

        super.setActionBarThenMenuClosed();

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getActionTitle());

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQUEST_OAUTH_GOOGLE: {
                // A cancelled result, missing data or a missing code ends here silently, with no
                // dialog and no task.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String code = data.getStringExtra(OAuthGoogleActivity.EXTRA_GOOGLE_OAUTH_CODE);
                    if (code != null) {
                        Bundle extras = new Bundle();
                        extras.putString(OAuthGoogleActivity.EXTRA_GOOGLE_OAUTH_CODE, code);

                        // Only the code is forwarded, in a fresh Bundle; the outcome arrives later
                        // in onLoadFinished.
                        OAuthTask.execute(
                                (AppCompatActivity) getActivity(), this, extras);
                    }
                }
                break;
            }
            default: {
                // Any other request code goes to the superclass.
                super.onActivityResult(requestCode, resultCode, data);
            }
        }


    }


    private void showRetryDialog() {

        // The dialog builder needs the host activity as its context, so a detached fragment shows
        // nothing.
        if (getActivity() == null) return;

        if (retryDialog == null || !retryDialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.pin_code_auth_no_connection)
                    .setCancelable(true)
                    .setPositiveButton(R.string.pin_code_auth_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry restarts the whole flow by launching the OAuth activity again.
                            onSignInClick();
                        }
                    });
            builder.setNegativeButton(R.string.cancel, null);
            // show() returns the dialog, which is stored for the isShowing check above.
            retryDialog = builder.show();
        }

    }

    @Override
    public void onLoadFinished(Object data) {

        // Expects a Bundle whose EXTRA_RESULT is one of the OAuthTask statuses.
        // Any other value, including null, does nothing.
        Bundle bundle = (Bundle) data;
        // The cast assumes the host is a SettingsActivity.
        SettingsActivity activity = (SettingsActivity) getActivity();
        String result = bundle.getString(OAuthTask.EXTRA_RESULT);

        if (OAuthTask.STATUS_ERROR.equals(result)) {
            showRetryDialog();
        } else if (OAuthTask.STATUS_OK.equals(result)) {

            // The order is fixed: the sync account is created first, then the fragment is
            // replaced, then premium is checked.
            SyncUtils.CreateSyncAccount(getActivity());
            activity.replaceFragmentAfterSignIn(mNextFragment);
            activity.checkPremium();

        } else if (OAuthTask.STATUS_OLD_SERVICE.equals(result) && getActivity() != null) {
            // Google Play services are outdated: offer to update them from the market
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.install_new_services)
                    .setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_VIEW)
                                    .setData(Uri.parse("market://details?id=com.google.android.gms"));
                            getActivity().startActivityForResult(intent, REQUEST_NEW_GOOGLE_PLAY_SERVICES);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        } else if (OAuthTask.STATUS_ERROR_SEND.equals(result) && getActivity() != null) {
            LogUtil.showSendErrorDialog(getActivity());
        }
    }

    @Override
    public void onCancelLoad() {

    }

    public void setNextFragment(Class nextFragment) {
        this.mNextFragment = nextFragment;
    }

    /**
     * Takes a string resource id, which getActionTitle applies each time
     * setActionBarThenMenuClosed restores the action bar.
     */
    public void setTitle(int res) {
        this.mTitleResource = res;
    }
}
