/*
 * Asks for the parent PIN and checks it on every keystroke against the host PinCodeActivity's
 * current PIN and its restore PIN. A match with either one hides the keyboard and reports NAME
 * through the interface kept by MainFragment. A restore match also stores the typed code as the
 * new PIN and clears the restore PIN. The field is emptied on each resume, so an earlier entry
 * never carries over.
 */
package com.dalbevel.kidslauncher.dexprotected.pincode.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.content.DeviceState;
import com.dalbevel.kidslauncher.dexprotected.pincode.PinCodeActivity;
import com.dalbevel.kidslauncher.dexprotected.utils.NPException;
import com.dalbevel.kidslauncher.dexprotected.utils.Utils;

public class PinCodeFragment extends MainFragment {


    public static final String NAME = "PIN_CODE_FRAGMENT";

    public static PinCodeFragment newInstance() {
        return new PinCodeFragment();
    }

    public PinCodeFragment() { }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pin_code_fragment, container, false);
        // Declared final so that the TextWatcher and the delayed Runnable can both capture it.
        final EditText pinCode = (EditText) view.findViewById(R.id.pinCodeEditText);
        pinCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(
                    final CharSequence charSequence, final int i, final int i1, final int i2) {
            }

            @Override
            public void onTextChanged(
                    final CharSequence charSequence, final int i, final int i1, final int i2) {
            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // Checking after every edit means a correct code is accepted as soon as its last
                // digit is typed, with no confirm button.
                verifyPinCode(pinCode);
            }
        });
        pinCode.setInputType(InputType.TYPE_CLASS_NUMBER);
        pinCode.setTransformationMethod(PasswordTransformationMethod.getInstance());
        View restore = view.findViewById(R.id.pin_code_restore);
        restore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes null rather than NAME, so this event differs from the success reports
                // sent by verifyPinCode.
                mPinCodeFragmentToActivity.fragmentEvent(null);
            }
        });

        // Runs 100 ms later, after onCreateView has returned the view, then shows the keyboard and
        // sends a synthetic down-then-up tap at (0,0) into the field.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Utils.showKeyboard(getActivity(), pinCode);
                pinCode.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_DOWN, 0f, 0f, 0));
                pinCode.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, 0f, 0f, 0));
            }
        }, 100);

        DeviceState deviceState = DeviceState.getInstance(getActivity());
        // The Up arrow and the options menu appear only when wallpapers are permitted; the home
        // item is handled in onOptionsItemSelected.
        if (deviceState.isPermitWallpapers) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setHasOptionsMenu(true);
        }

        return view;
    }

    @Override
    public void onResume() {
        EditText pinCode = (EditText) getView().findViewById(R.id.pinCodeEditText);
        // Clearing the text fires afterTextChanged, so verifyPinCode runs on an empty string, and
        // the isEmpty check turns that into a no-op.
        pinCode.setText("");
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        Utils.hideKeyboard(getActivity(), getView().findViewById(R.id.pinCodeEditText));
    }

    private boolean verifyPinCode(final EditText pinCode) {
        boolean result = false;
        PinCodeActivity activity = (PinCodeActivity) getActivity();
        String sPinCode = pinCode.getText().toString();
        // Empty text, including the reset done in onResume, returns false without setting any
        // error.
        if (!sPinCode.isEmpty()) {
            if (sPinCode.equals(activity.getPinCode())) {
                Utils.hideKeyboard(getActivity(), pinCode);
                mPinCodeFragmentToActivity.fragmentEvent(NAME);
                result = true;
            } else if (sPinCode.equals(activity.getRestorePinCode())) {
                Utils.hideKeyboard(getActivity(), pinCode);
                // The restore code becomes the stored PIN first, and the restore PIN is cleared
                // after that, so the same restore code cannot be matched a second time.
                savePinCode(activity, sPinCode);
                activity.setRestorePinCode("");
                Toast.makeText(
                        activity, getString(R.string.pincode_changed), Toast.LENGTH_LONG).show();
                mPinCodeFragmentToActivity.fragmentEvent(NAME);
                result = true;
            } else {
                // The error appears only at exactly six digits: a wrong "12345" shows nothing and
                // a wrong "123456" shows the error. Longer entries are not marked either.
                if (sPinCode.length() == 6) {
                    pinCode.setError(
                            getResources().getString(R.string.pin_code_error_wrong));
                }
            }
        }

        return result;
    }

    private void savePinCode(final PinCodeActivity activity, final String sPinCode) {
        try {
            DeviceState deviceState = DeviceState.getInstance(activity);
            deviceState.pinCode = sPinCode;
            // If saveToParse throws NPException the trace is printed and the caller still shows
            // its toast, while deviceState.pinCode already holds the new code.
            deviceState.saveToParse(activity, deviceState.isSyncEnabled);
        } catch (NPException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home pops the back stack, going back to whatever fragment the last back-stack
                // entry replaced.
                getActivity().getSupportFragmentManager().popBackStack();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

}
