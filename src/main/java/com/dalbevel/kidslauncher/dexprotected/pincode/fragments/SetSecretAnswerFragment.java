/*
 * Setup step for the secret answer, used both during first-run setup and to change the answer, as
 * chosen by the EXTRA_CHANGE argument. The Continue button and Enter both run checkView, which
 * rejects empty text and otherwise stores the answer in DeviceState.secret. In change mode the
 * answer is saved with save() and the back stack is popped. Otherwise finished marks DeviceState
 * dirty, saves it synchronously, clears the account and passes NAME to SetMainFragment.finished.
 */
package com.dalbevel.kidslauncher.dexprotected.pincode.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.content.DeviceState;
import com.dalbevel.kidslauncher.dexprotected.auth.AccountsUtils;
import com.dalbevel.kidslauncher.dexprotected.utils.Utils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_set_secret_answer)
public class SetSecretAnswerFragment extends SetMainFragment {

    public static final String NAME = "SetSecretAnswerFragment";

    @ViewById
    public Button continueButton;
    @ViewById
    public EditText secretAnswerEditText;
    @ViewById
    protected TextView secretAnswerHeader;

    public final static String EXTRA_CHANGE = "extra_change";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.string.pin_code_answer_step);
    }

    /**
     * Returns the generated subclass with EXTRA_CHANGE set, and isChange reads that argument
     * later.
     */
    public static SetSecretAnswerFragment_ newInstance(boolean change) {
        final SetSecretAnswerFragment_ result = new SetSecretAnswerFragment_();

        final Bundle args = new Bundle();
        args.putBoolean(EXTRA_CHANGE, change);
        result.setArguments(args);

        return result;
    }

    @AfterViews
    public void initViews() {
        // Focus is requested once the views are injected, and onResume then shows the keyboard for
        // this field.
        secretAnswerEditText.requestFocus();
        secretAnswerEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(final View view, final int i, final KeyEvent keyEvent) {
                boolean result = false;
                if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (i == KeyEvent.KEYCODE_ENTER)) {
                    checkView();
                    result = true;
                }
                return result;
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                checkView();
            }
        });

        // The header text is the only visible difference in change mode.
        if (isChange()) {
            secretAnswerHeader.setText(R.string.pin_code_set_question_info);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.showKeyboard(getActivity(), secretAnswerEditText);
    }

    @Override
    public void onPause() {
        super.onPause();
        Utils.hideKeyboard(getActivity(), secretAnswerEditText);
    }

    private boolean isChange() {
        final Bundle args = getArguments();
        // Assumes the fragment was made through newInstance: with no arguments, getArguments() is
        // null and this line throws NullPointerException.
        return args.getBoolean(EXTRA_CHANGE, false);
    }

    private void checkView() {
        String answer = secretAnswerEditText.getText().toString();
        // TextUtils.isEmpty rejects only null and "", so an answer made only of spaces is
        // accepted.
        if (TextUtils.isEmpty(answer)) {
            secretAnswerEditText.setError(getString(R.string.pin_code_secret_empty));
        } else {
            DeviceState deviceState = DeviceState.getInstance(getActivity());
            deviceState.secret = answer;

            // Change mode saves here with save(), while setup mode leaves saving to finished,
            // which uses saveSync.
            if (isChange()) {
                deviceState.save(getActivity());
            }

            finished(NAME);
        }
    }

    @Override
    protected void finished(final String fragmentName) {

        if (isChange()) {
            // Change mode skips super.finished entirely, so the base class's completion handling
            // never runs for it.
            getActivity().getSupportFragmentManager().popBackStack();
        } else {
            DeviceState deviceState = DeviceState.getInstance(getActivity());
            deviceState.isDirty = true;
            deviceState.saveSync(getActivity());
            AccountsUtils.getInstance(getActivity()).clearAccount();

            super.finished(fragmentName);
        }
    }
}
