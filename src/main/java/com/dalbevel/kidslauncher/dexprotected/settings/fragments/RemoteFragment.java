/*
 * Implements the remote-control and account settings screen. onCreate loads account_preferences
 * and keeps references to the sync, remote-control and account-status preferences, so it must run
 * before onActivityCreated and onResume, which use them. The account-status summary and the
 * remote-control switch are filled from the activity's premium helper and from DeviceState.
 * Turning remote control on or off goes through RemoteControlTask, a sync button starts a manual
 * sync, and logout is confirmed in a dialog. While resumed, the fragment is registered with
 * SyncAdapter, so its startSync and stopSync callbacks drive the sync animation and the update
 * dialog.
 */
package com.dalbevel.kidslauncher.dexprotected.settings.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Toast;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.content.DeviceState;
import com.dalbevel.kidslauncher.dexprotected.auth.AbstractTaskLoader;
import com.dalbevel.kidslauncher.dexprotected.auth.LogoutTask;
import com.dalbevel.kidslauncher.dexprotected.auth.RemoteControlTask;
import com.dalbevel.kidslauncher.dexprotected.settings.SettingsActivity;
import com.dalbevel.kidslauncher.dexprotected.sync.SyncAdapter;
import com.dalbevel.kidslauncher.dexprotected.sync.SyncUtils;
import com.dalbevel.kidslauncher.dexprotected.utils.Utils;
import com.dalbevel.kidslauncher.dexprotected.widgets.CheckBoxPreference;
import com.dalbevel.kidslauncher.dexprotected.widgets.SyncPreference;

/**
 * Receives callbacks from the SyncAdapter, from the stock preferences and from the custom
 * SyncPreference and CheckBoxPreference widgets, and routes each of them by preference key.
 */
public class RemoteFragment extends SettingsFragment implements SyncAdapter.SyncListener,
		Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener,
		SyncPreference.OnSyncClickListener, CheckBoxPreference.OnCheckedChangeListener,
		CheckBoxPreference.OnCustomClickListener {
	public static final String TAG = "RemoteFragment";
	/**
	 * Bundle key that carries the requested remote-control state to RemoteControlTask: true from
	 * the confirm button of the enable dialog, false when switching off.
	 */
	public static final String EXTRA_SYNC_ENABLED = "extra_sync_enabled";
	private static final String KEY_ACCOUNT_SYNC = "account_sync";
	private static final String KEY_REMOTE_CONTROL = "remote_control";
	private static final String KEY_ACCOUNT_LOGOUT = "account_logout";
	private static final String KEY_ACCOUNT_STATUS = "account_status";
	/**
	 * These three fields are looked up in onCreate and stay null until then.
	 */
	private SyncPreference mSyncPref;
	private CheckBoxPreference mRemoteControlPref;
	private Preference mAccountStatusPref;

	public static RemoteFragment newInstance() {
		return new RemoteFragment();
	}

	private int getActionTitle() {
		return R.string.remote_control;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.device_settings, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPause() {
		super.onPause();
		// This pairs with the registration in onResume, so sync callbacks reach this fragment only
		// between onResume and onPause.
		SyncAdapter.unregisterSyncListener();

	}

	@Override
	public void onResume() {
		super.onResume();
		// Registration comes before updateLastSyncInfo, so a sync that ends right after resume is
		// still reported through stopSync.
		SyncAdapter.registerSyncListener(this);
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(
				getActionTitle());
		mSyncPref.updateLastSyncInfo();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.account_preferences);
		findPreference(KEY_ACCOUNT_LOGOUT).setOnPreferenceClickListener(this);

		mRemoteControlPref = (CheckBoxPreference) findPreference(KEY_REMOTE_CONTROL);
		mRemoteControlPref.setOnPreferenceChangeListener(this);

		mSyncPref = (SyncPreference) findPreference(KEY_ACCOUNT_SYNC);
		mAccountStatusPref = findPreference(KEY_ACCOUNT_STATUS);

		mSyncPref.setOnSyncClickListener(this);
		// Logs the screen view through the analytics helper's pageTimeLimitsViewed, under the page
		// name "Remote".
		getInterfaceToActivity().getAnalytics().pageTimeLimitsViewed("Remote");
	}

	private boolean isPremium() {
		return getInterfaceToActivity().getPremiumHelper().isPremium();
	}

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The text is refreshed before updateUI, and both read premium state from the host
		// activity, which is available by onActivityCreated.
		updateAccountText();
		updateUI();
	}

	/**
	 * Chooses one of three summaries: unlimited premium shows premium_unlim; timed premium shows
	 * premium_time, with premiumTime formatted as a date; any other account shows base_account.
	 * premiumTime is read up front but used only in the timed case.
	 */
	private void updateAccountText() {
		Long premiumTime = getInterfaceToActivity().getPremiumHelper()
				.getPremiumTime();
		if (getInterfaceToActivity().getPremiumHelper().isPremium()) {
			if (getInterfaceToActivity().getPremiumHelper().isUnlimPremium()) {
				mAccountStatusPref.setSummary(getResources().getString(
						R.string.premium_unlim));
			} else {
				mAccountStatusPref.setSummary(getResources().getString(
						R.string.premium_time,
						Utils.timeToDate(getActivity(), premiumTime)));
			}
		} else {
			mAccountStatusPref.setSummary(R.string.base_account);
		}
	}

	/**
	 * Mirrors DeviceState into the widgets. The sync button is enabled only while isSyncEnabled is
	 * true. The switch body is enabled only when sync is on and the account is premium. For
	 * example, premium with sync off leaves the body disabled, and sync on without premium does
	 * the same. The listeners are attached again on each call, and the premium radio launches
	 * buyUnlimited.
	 */
	public void updateUI() {
		DeviceState deviceState = DeviceState.getInstance(getActivity());
		mSyncPref.setEnabled(deviceState.isSyncEnabled);
		// If a sync began before this screen appeared, its spinner animation is picked up again
		// here.
		if (SyncAdapter.isSyncRunning()) {
			startSync();
		}
		mRemoteControlPref.setChecked(deviceState.isSyncEnabled);
		mRemoteControlPref.setPremiumEnabled(isPremium());
		mRemoteControlPref.setOnPremiumRadioClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getInterfaceToActivity().getPremiumHelper().buyUnlimited();
			}
		});
		mRemoteControlPref.setEnabledBody(deviceState.isSyncEnabled
				&& isPremium());
		mRemoteControlPref.setOnCheckedChangeListener(this);
		mRemoteControlPref.setOnCustomClickListener(this);
	}

	@Override
	public void startSync() {
		mSyncPref.startAnimation();
	}

	@Override
	public void stopSync() {
		// getInterfaceToActivity is getActivity cast, so it is null once the fragment is detached,
		// and the dialog is then skipped. runOnUiThread makes sure the dialog is shown on the main
		// thread, whichever thread delivers the callback.
		if (getInterfaceToActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getInterfaceToActivity().showUpdateDialog();
				}
			});
		}
	}

	public void setActionBarThenMenuClosed() {
		// The base class re-enables the Up button, and this override then restores the
		// remote-control title.
		super.setActionBarThenMenuClosed();
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(
				getActionTitle());

	}

	/**
	 * Turning on needs confirmation: OK sends RemoteControlTask with EXTRA_SYNC_ENABLED true, and
	 * Cancel unchecks the switch again. Turning off sends the task with false straight away, with
	 * no dialog. Both paths cast the host to SettingsActivity, so any other host activity throws
	 * ClassCastException.
	 */
	private void setRemoteControlEnabled(boolean enable) {
		if (enable) {
			new AlertDialog.Builder(getActivity())
					.setMessage(R.string.account_enable_master_sync)
					.setCancelable(true)
					.setPositiveButton(R.string.turn_on,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Bundle extras = new Bundle();
									extras.putBoolean(EXTRA_SYNC_ENABLED, true);
									RemoteControlTask.execute(
											((SettingsActivity) RemoteFragment.this
													.getActivity()),
											((SettingsActivity) RemoteFragment.this
													.getActivity()), extras);
								}
							}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// Undoes the user's toggle, because they declined to turn on master
							// sync.
							mRemoteControlPref.setChecked(false);
						}
					}).show();
		} else {
			Bundle extras = new Bundle();
			extras.putBoolean(EXTRA_SYNC_ENABLED, false);
			RemoteControlTask.execute(((SettingsActivity) getActivity()),
					((SettingsActivity) getActivity()), extras);
		}
	}

	/**
	 * Only the remote-control key is handled, and newValue is then the checkbox's Boolean.
	 * Returning true lets the preference keep the new value; any other key returns false and the
	 * change is rejected.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean result = false;

		if (KEY_REMOTE_CONTROL.equals(preference.getKey())) {
			setRemoteControlEnabled((Boolean) newValue);
			result = true;
		}

		return result;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		boolean result = false;

		// Returns true only for the logout key, so clicks on any other preference keep their
		// default handling.
		if (KEY_ACCOUNT_LOGOUT.equals(preference.getKey())) {
			showLogoutDialog();
			result = true;
		}
		return result;
	}

	@Override
	public void onSyncClick(Preference preference) {
		if (KEY_ACCOUNT_SYNC.equals(preference.getKey())) {
			if (!getInterfaceToActivity().showUpdateDialog()) {
				boolean isOnline = Utils.isOnline(getActivity());
				if (!SyncAdapter.isSyncRunning() && isOnline) {
					SyncAdapter.requestDataSync(getActivity());
					SyncUtils.TriggerRefresh(getActivity());
					startSync();
				} else if (!isOnline) {
					Toast.makeText(getActivity(), getString(R.string.offline),
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * If logged in, logout goes through LogoutTask with TYPE_LOGOUT (reset in SecurityFragment
	 * uses TYPE_RESET). Otherwise it logs out locally and shows SignInFragment. A null activity means the
	 * fragment was detached while the dialog was open.
	 */
	private void showLogoutDialog() {
		new AlertDialog.Builder(getActivity())
				.setTitle(getResources().getString(R.string.confirmation))
				.setMessage(
						getResources().getString(
								R.string.confirmation_logout_message))
				.setPositiveButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								SettingsActivity activity = (SettingsActivity) getActivity();
								if (activity != null) {
									if (SettingsActivity
											.checkLogin(activity)) {
										Bundle extras = new Bundle();
										extras.putInt(AbstractTaskLoader.EXTRA_TYPE, AbstractTaskLoader.TYPE_LOGOUT);
										LogoutTask.execute(activity, activity,
												extras);
									} else {
										if (getActivity() instanceof SettingsActivity) {
											((SettingsActivity) getActivity())
													.logout();
										}
										activity.replaceFragment(SignInFragment
												.newInstance(), false,
												SignInFragment.TAG);
									}
								}

							}
						})
				.setNegativeButton(getResources().getString(R.string.cancel),
						null).show();
	}

	/**
	 * The custom checkbox's own listener runs the same enable or disable flow as
	 * onPreferenceChange.
	 */
	@Override
	public void OnCheckedChange(CheckBoxPreference checkBoxPreference,
			boolean isChecked) {
		setRemoteControlEnabled(isChecked);
	}

	@Override
	public void onCustomClick(Preference preference, boolean premiumBought) {
	}

	/**
	 * Entry point for refreshing the screen after premium state changes. It reapplies the summary
	 * text and the widget states, and reattaches the listeners through updateUI.
	 */
	public void updatePremiumState() {
		updateAccountText();
		updateUI();
	}
}
