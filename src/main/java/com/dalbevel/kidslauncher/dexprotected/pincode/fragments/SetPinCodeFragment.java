/*
 * Setup step that asks for a new parent PIN twice. It accepts the PIN once both entries are at
 * least PIN_CODE_SIZE digits long and equal. The Continue button and Enter in the repeat field
 * both run verifyPinCode. An accepted PIN is assigned to DeviceState.pinCode, with no save call in
 * this class, and then finished(NAME) runs. The restore flag passed to newInstance is read only in
 * onCreateOptionsMenu, where it hides menu items.
 */
package com.dalbevel.kidslauncher.dexprotected.pincode.fragments;

import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.content.DeviceState;
import com.dalbevel.kidslauncher.dexprotected.utils.Utils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_set_pin_code)
public class SetPinCodeFragment extends SetMainFragment {

    public static final String NAME = "SetPinCodeFragment";

    @ViewById
    protected EditText pinCodeEditText;

    @ViewById
    protected EditText pinCodeRepeatEditText;

    @ViewById
    protected Button continueButton;

    /**
     * Argument key; when it is absent, getBoolean falls back to false.
     */
    private static final String KEY_IS_RESTORE = "is_restore";

    /**
     * A minimum, not an exact length: verifyPinCode checks only for fewer digits, so a longer PIN
     * is accepted, even though PinCodeFragment marks wrong entries only at exactly six digits.
     */
    public static final int PIN_CODE_SIZE = 6;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.string.pin_code);
    }

    public static SetPinCodeFragment newInstance(boolean isRestore) {
        // Creates the generated SetPinCodeFragment_ subclass, which carries the AndroidAnnotations
        // view injection and the @AfterViews call.
        SetPinCodeFragment fragment = new SetPinCodeFragment_();
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_IS_RESTORE, isRestore);
        fragment.setArguments(bundle);
        return fragment;
    }

    @AfterViews
    public void initViews() {
        pinCodeEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        pinCodeEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        pinCodeRepeatEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        pinCodeRepeatEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // Only the repeat field listens for Enter; pressing Enter in the first field does not run
        // verification.
        pinCodeRepeatEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(final View view, final int i, final KeyEvent keyEvent) {
                boolean result = false;
                if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (i == KeyEvent.KEYCODE_ENTER)) {
                    verifyPinCode();
                    result = true;
                }
                return result;
            }
        });
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                verifyPinCode();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // In restore mode every item currently in the menu is hidden, whichever fragment or
        // activity added it.
        boolean isRestore = getArguments().getBoolean(KEY_IS_RESTORE, false);
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(!isRestore);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focuses the first field and shows the keyboard for it on every resume.
        Utils.showKeyboard(getActivity(), pinCodeEditText);
    }

    @Override
    public void onPause() {
        super.onPause();
        Utils.hideKeyboard(getActivity(), pinCodeRepeatEditText);
    }

    private void verifyPinCode() {
        String sPinCode = pinCodeEditText.getText().toString();
        String sPinCode2 = pinCodeRepeatEditText.getText().toString();
        // Example: "1234" with "123456" marks only the first field with the length error and
        // accepts nothing. "123456" with "123465" passes this check and reaches the not-equal
        // error on the repeat field.
        if (sPinCode.isEmpty() || sPinCode2.isEmpty() ||
                sPinCode.length() < PIN_CODE_SIZE || sPinCode2.length() < PIN_CODE_SIZE) {
            if (sPinCode.isEmpty()) {
                pinCodeEditText.setError(
                        getString(R.string.pin_code_error_empty));
            } else if (sPinCode.length() < PIN_CODE_SIZE) {
                pinCodeEditText.setError(getString(R.string.pin_code_error_length));
            }
            if (sPinCode2.isEmpty()) {
                pinCodeRepeatEditText.setError(
                        getString(R.string.pin_code_error_empty));
            } else if (sPinCode2.length() < PIN_CODE_SIZE) {
                pinCodeRepeatEditText.setError(getString(R.string.pin_code_error_length));
            }
        } else if (!sPinCode.equals(sPinCode2)) {
            pinCodeRepeatEditText.setError(
                    getString(R.string.pin_code_error_not_equal));
        } else {
            Utils.hideKeyboard(getActivity(), pinCodeRepeatEditText);

            DeviceState deviceState = DeviceState.getInstance(getActivity());
            // The PIN is assigned on the shared DeviceState instance from getInstance, before
            // finished(NAME) runs.
            deviceState.pinCode = sPinCode;

            finished(NAME);
        }
    }

}
