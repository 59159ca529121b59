package com.dalbevel.kidslauncher.dexprotected.widgets;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * Preference shown as a single button with the preference's title. A tap goes to the custom click
 * listener; with none set, the tap does nothing.
 */
public class ButtonPreference extends Preference {

    private View.OnClickListener mOnCustomClickListener;

    public ButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCustomClickListener(View.OnClickListener onCustomClickListener) {
        mOnCustomClickListener = onCustomClickListener;
        notifyChanged();
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        return new Button(getContext());
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        Button button = (Button) view;
        button.setText(getTitle());
        button.setOnClickListener(mOnCustomClickListener);
    }
}
