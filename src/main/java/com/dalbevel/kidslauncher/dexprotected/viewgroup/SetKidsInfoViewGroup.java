/*
 * Shows a form with two spinners, one for birth year and one for gender, plus a finish button.
 * Position 0 of each spinner holds a prompt rather than a real choice. AndroidAnnotations injects
 * the three views from the layout and calls init once they are bound. init fills both spinners,
 * makes this view their shared selection listener and starts the button disabled. Each selection
 * re-checks both spinners and enables the button only when neither is on its prompt. A click hands
 * the two selected strings to the listener given through setOnFinishListener, if one is set.
 */
package com.dalbevel.kidslauncher.dexprotected.viewgroup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.dalbevel.kidslauncher.R;

import java.util.Calendar;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.viewgroup_set_kids_info)
public class SetKidsInfoViewGroup
        extends LinearLayout
        implements AdapterView.OnItemSelectedListener {
    @ViewById
    protected Spinner birthdaySpinner;

    @ViewById
    protected Spinner genderSpinner;

    @ViewById
    protected Button finishButton;

    public interface OnFinishedListener {
        void kidsInfoSet(String birthday, String gender);
    }

    private OnFinishedListener onFinishedListener;

    public SetKidsInfoViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnFinishListener(OnFinishedListener listener) {
        onFinishedListener = listener;
    }

    @AfterViews
    protected void init() {
        Calendar now = Calendar.getInstance();
        int currentYear = now.get(Calendar.YEAR);
        // Holds 19 entries: the prompt at index 0, then 18 years counting back. If the current
        // year is Y, entries 1 to 18 run from Y-1 down to Y-18, so the current year itself is
        // never offered.
        final String[] birthdays = new String[19];
        birthdays[0] = getResources().getString(R.string.birthday_year);
        for (int i = 1; i < 19; i++) {
            birthdays[i] = Integer.toString(currentYear - i);
        }

        ArrayAdapter<String> adapterBirthday =
                new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, birthdays);
        adapterBirthday.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        birthdaySpinner.setAdapter(adapterBirthday);
        birthdaySpinner.setOnItemSelectedListener(this);

        // The prompt must stay at index 0, because onItemSelected treats position 0 as "not
        // chosen".
        final String[] genders = {
                getResources().getString(R.string.gender),
                getResources().getString(R.string.gender_boy),
                getResources().getString(R.string.gender_girl)
        };
        ArrayAdapter<String> adapterGender =
                new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, genders);
        adapterGender.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(adapterGender);
        genderSpinner.setOnItemSelectedListener(this);

        // The button stays disabled until both spinners are off their prompt position.
        finishButton.setEnabled(false);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onFinishedListener != null) {
                    // Sends the displayed text, so the birthday arrives as a year string and the
                    // gender as its localized label. Because the button is enabled only off
                    // position 0, prompt strings are not sent.
                    onFinishedListener.kidsInfoSet(
                            birthdaySpinner.getSelectedItem().toString(),
                            genderSpinner.getSelectedItem().toString()
                    );
                }
            }
        });
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Both spinners share this listener, so the check reads both positions rather than relying
        // on which view fired or on the index argument.
        if (genderSpinner.getSelectedItemPosition() == 0 || birthdaySpinner.getSelectedItemPosition() == 0) {
            finishButton.setEnabled(false);
        } else {
            finishButton.setEnabled(true);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {}
}
