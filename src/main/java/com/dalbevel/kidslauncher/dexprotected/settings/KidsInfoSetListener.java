/*
 * Callback for the kids-info form: when the form finishes, it passes the birthday and gender to
 * the activity's analyticsUtil.registerKidsInfo and then dismisses the dialog that hosts the form.
 */
package com.dalbevel.kidslauncher.dexprotected.settings;

import android.app.AlertDialog;

import com.dalbevel.kidslauncher.dexprotected.viewgroup.SetKidsInfoViewGroup;

class KidsInfoSetListener implements SetKidsInfoViewGroup.OnFinishedListener {
    final SettingsActivity activity;
    final AlertDialog dialog;

    KidsInfoSetListener(SettingsActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void kidsInfoSet(String birthday, String gender) {
        activity.analyticsUtil.registerKidsInfo(birthday, gender);
        dialog.dismiss();
    }
}
