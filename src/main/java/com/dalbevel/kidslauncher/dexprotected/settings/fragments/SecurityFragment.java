/*
 * Implements the security settings screen: changing the PIN and the secret answer, resetting data,
 * the permit-calls switch, and device-admin uninstall protection. A permit-calls change is written
 * to the DeviceState instance at once, but save only sets the mChanged flag. onPause then calls
 * DeviceState.saveToParse only when that flag is set, and clears the flag afterwards. The
 * device-admin checkbox is always re-read from DevicePolicyManager in onResume and when the
 * explanation dialog is cancelled. A confirmed reset goes through LogoutTask with TYPE_RESET when
 * logged in, and through SettingsActivity.reset otherwise.
 */
package com.dalbevel.kidslauncher.dexprotected.settings.fragments;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.content.DeviceState;
import com.dalbevel.kidslauncher.dexprotected.auth.AbstractTaskLoader;
import com.dalbevel.kidslauncher.dexprotected.auth.LogoutTask;
import com.dalbevel.kidslauncher.dexprotected.pincode.fragments.SetPinCodeFragment;
import com.dalbevel.kidslauncher.dexprotected.pincode.fragments.SetSecretAnswerFragment;
import com.dalbevel.kidslauncher.dexprotected.receiver.DeviceAdmin;
import com.dalbevel.kidslauncher.dexprotected.settings.SettingsActivity;
import com.dalbevel.kidslauncher.dexprotected.utils.NPException;

public class SecurityFragment extends SettingsFragment implements
		Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	public static final String TAG = "securityfragment";
	public static final String KEY_CHANGE_PIN_CODE = "change_pin_code";
	public static final String KEY_SECRET_ANSWER = "change_secret_answer";
	public static final String KEY_RESET = "reset";
	public static final String KEY_DEVICE_ADMIN = "device_admin";
	public static final String KEY_PERMIT_CALLS = "permit_calls";
	/**
	 * Request code for the system add-admin screen. The checkbox is not updated from that result;
	 * instead it is re-read in onResume when the screen returns.
	 */
	private static final int REQUEST_ADMIN = 10001;
	/**
	 * This can be null if the service is unavailable, so every use below checks it first.
	 */
	private DevicePolicyManager mDPM;
	private ComponentName mAdminName;
	private CheckBoxPreference mDeviceAdmin;
	/**
	 * Dirty flag: set by save, read and then cleared in onPause.
	 */
	private boolean mChanged = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.security_preferences);
		DeviceState deviceState = getDeviceState();
		mDPM = (DevicePolicyManager) getActivity().getSystemService(
				Context.DEVICE_POLICY_SERVICE);
		mAdminName = new ComponentName(getActivity(), DeviceAdmin.class);

		mDeviceAdmin = (CheckBoxPreference) findPreference(KEY_DEVICE_ADMIN);
		mDeviceAdmin.setOnPreferenceChangeListener(this);

		CheckBoxPreference permitCalls = (CheckBoxPreference) findPreference(KEY_PERMIT_CALLS);
		// The switch applies only to phones. It shows as checked only when the device is not
		// blocked and permitCalls is set. For example, isPhone true, isBlocked true and
		// permitCalls true shows it unchecked and disabled, though the listener is still attached.
		// On a non-phone the switch is disabled and gets no listener.
		if (deviceState.isPhone) {
			permitCalls.setChecked(!deviceState.isBlocked
					&& deviceState.permitCalls);
			if (deviceState.isBlocked) {
				permitCalls.setEnabled(false);
			}
			permitCalls.setOnPreferenceChangeListener(this);
		} else {
			permitCalls.setEnabled(false);
		}

		Preference changePin = findPreference(KEY_CHANGE_PIN_CODE);
		changePin.setOnPreferenceClickListener(this);

		Preference resetData = findPreference(KEY_RESET);
		resetData.setOnPreferenceClickListener(this);

		Preference changeSecretAnswer = findPreference(KEY_SECRET_ANSWER);
		changeSecretAnswer.setOnPreferenceClickListener(this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.device_settings, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onResume() {
		super.onResume();
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(
				getActionTitle());
		// Re-syncs the box with the real admin state, for example after the user returns from the
		// system add-admin screen.
		setForbidUninstallChecked();
	}

	@Override
	public void onPause() {
		super.onPause();
		// An NPException is only printed, so the pause goes on. mChanged is cleared even after a
		// failure, so the same change is not retried on the next pause.
		try {
			saveToParse(getActivity(), DeviceState.getInstance(getActivity()));
		} catch (NPException e) {
			e.printStackTrace();
		}
		mChanged = false;
	}

	/**
	 * Accepts the change, returning true, unless neither key matches or no admin component exists.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean result = true;
		DeviceState deviceState = getDeviceState();
		if (KEY_PERMIT_CALLS.equals(preference.getKey())) {
			deviceState.permitCalls = (Boolean) newValue;
			save();
		} else if (KEY_DEVICE_ADMIN.equals(preference.getKey())) {
			// When admin is already active, the box is being unchecked, so admin is removed and
			// the change is accepted.
			if (mDPM != null && mDPM.isAdminActive(mAdminName)) {
				mDPM.removeActiveAdmin(mAdminName);
			} else {
				if (mAdminName != null) {
					// Returns true before the user decides, so the box shows as checked until
					// cancel or onResume re-reads the real state.
					showForbidUninstallDialog();
				} else {
					result = false;
				}
			}
		} else {
			result = false;
		}

		return result;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		boolean result = true;

		if (KEY_CHANGE_PIN_CODE.equals(preference.getKey())) {
			SetPinCodeFragment setPinCodeFragment = SetPinCodeFragment
					.newInstance(true);
			getInterfaceToActivity().replaceFragment(setPinCodeFragment,
					true, SetPinCodeFragment.NAME);
		} else if (KEY_RESET.equals(preference.getKey())) {
			showResetDialog();
		} else {
			if (KEY_SECRET_ANSWER.equals(preference.getKey())) {
				SetSecretAnswerFragment setSecretAnswerFragment = SetSecretAnswerFragment
						.newInstance(true);
				getInterfaceToActivity().replaceFragment(setSecretAnswerFragment,
						true, SetPinCodeFragment.NAME);
			}
			result = false;
		}
		return result;
	}

	@Override
	public void setActionBarThenMenuClosed() {
		super.setActionBarThenMenuClosed();
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(
				getActionTitle());

	}

	private int getActionTitle() {
		return R.string.security;
	}

	/**
	 * The OK button opens the system ACTION_ADD_DEVICE_ADMIN screen for DeviceAdmin with the same
	 * explanation text. Cancel re-reads the admin state, which unchecks the box. getResources
	 * throws IllegalStateException on a detached fragment; that exception is caught, and no dialog
	 * is shown.
	 */
	private void showForbidUninstallDialog() {
		try {
			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
			dialog.setTitle(getResources().getString(R.string.attention));
			dialog.setMessage(getResources().getString(
					R.string.forbid_uninstall_text));
			dialog.setPositiveButton(
					getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent intent = new Intent(
									DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
							intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
									mAdminName);
							intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
									getResources().getString(R.string.forbid_uninstall_text));
							startActivityForResult(intent, REQUEST_ADMIN);
						}
					});
			dialog.setNegativeButton(
					getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							setForbidUninstallChecked();
						}
					});
			dialog.show();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * If logged in, the reset goes through LogoutTask with TYPE_RESET. Otherwise it resets
	 * locally. A null activity means the fragment was detached.
	 */
	private void showResetDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setTitle(getResources().getString(R.string.confirmation));
		dialog.setMessage(getResources().getString(
				R.string.confirmation_reset_message));
		dialog.setPositiveButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						SettingsActivity activity = (SettingsActivity) getActivity();
						if (activity != null) {
							if (SettingsActivity.checkLogin(activity)) {
								Bundle extras = new Bundle();
								extras.putInt(AbstractTaskLoader.EXTRA_TYPE, AbstractTaskLoader.TYPE_RESET);
								LogoutTask.execute(activity, activity, extras);
							} else {
								activity.reset();
							}
						}
					}
				});
		dialog.setNegativeButton(getResources().getString(R.string.cancel), null);
		dialog.show();
	}

	/**
	 * Only marks the state dirty; persisting it is deferred to onPause.
	 */
	private void save() {
		mChanged = true;
	}

	private void saveToParse(Context context, DeviceState deviceState)
			throws NPException {
		// The sync flag passed along comes from the activity's isSyncEnabled for this DeviceState.
		if (mChanged) {
			deviceState.saveToParse(context,
					getInterfaceToActivity().isSyncEnabled(deviceState));
		}
	}

	/**
	 * Checked only when DevicePolicyManager exists and DeviceAdmin is an active admin.
	 */
	private void setForbidUninstallChecked() {
		mDeviceAdmin.setChecked(mDPM != null && mDPM.isAdminActive(mAdminName));
	}

}
