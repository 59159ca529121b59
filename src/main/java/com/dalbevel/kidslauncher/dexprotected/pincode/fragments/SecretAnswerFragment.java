/*
 * Asks for the secret answer and compares it, exactly and case-sensitively, with
 * PinCodeActivity.getAnswer(). The Finish button and the Enter key both run the same check. A
 * match hides the keyboard and reports NAME to the host. Empty or wrong input only sets an error
 * on the field, and the screen stays as it is.
 */
package com.dalbevel.kidslauncher.dexprotected.pincode.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.dexprotected.pincode.PinCodeActivity;
import com.dalbevel.kidslauncher.dexprotected.utils.Utils;

public class SecretAnswerFragment extends MainFragment {


    public static final String NAME = "SECRET_ANSWER";

    public static SecretAnswerFragment newInstance() {
        return new SecretAnswerFragment();
    }

    public SecretAnswerFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pin_code_secret_answer_fragment, container, false);
        Button button = (Button) view.findViewById(R.id.pin_code_finish);
        final EditText answer = (EditText) view.findViewById(R.id.pin_code_secret_answer);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                verifyAnswer(answer);
            }
        });
        answer.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(final View view, final int i, final KeyEvent keyEvent) {
                boolean result = false;
                // Only ACTION_DOWN counts, so one Enter press (a down and an up event) checks
                // once. Returning true consumes the key, so the field does not handle Enter
                // itself.
                if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (i == KeyEvent.KEYCODE_ENTER)) {
                    verifyAnswer(answer);
                    result = true;
                }
                return result;
            }
        });
        // Sets only the keyboard type and leaves the field's other text-handling state as the
        // layout defined it.
        answer.setRawInputType(InputType.TYPE_CLASS_TEXT);

        Handler handler = new Handler();
        // Unlike PinCodeFragment there is no Utils.showKeyboard call here, only the synthetic down
        // and up tap at (0,0) after 100 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                answer.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_DOWN, 0f, 0f, 0));
                answer.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, 0f, 0f, 0));
            }
        }, 100);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        View view = getView();
        // getView() is checked for null before the keyboard is hidden.
        if (view != null) {
            Utils.hideKeyboard(getActivity(), view.findViewById(R.id.pin_code_secret_answer));
        }
    }

    private void verifyAnswer(final EditText answer) {
        String sAnswer = answer.getText().toString();
        // Empty input is checked first so that it gets its own message and not the wrong-answer
        // one.
        if (sAnswer.isEmpty()) {
            answer.setError(getString(R.string.pin_code_secret_empty));
        } else if (sAnswer.equals(((PinCodeActivity) getActivity()).getAnswer())) {
            Utils.hideKeyboard(getActivity(), answer);
            mPinCodeFragmentToActivity.fragmentEvent(NAME);
        } else {
            answer.setError(getString(R.string.pin_code_wrong_answer));
        }
    }
}
