package com.dalbevel.kidslauncher.dexprotected.viewgroup;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.Spinner;

import com.dalbevel.kidslauncher.R;

/**
 * Named in the fragment_set_kids_info layout, so it is built by the inflater through the
 * (Context, AttributeSet) constructor.
 */
public final class SetKidsInfoViewGroup_
    extends SetKidsInfoViewGroup
{

    private boolean alreadyInflated_ = false;

    public SetKidsInfoViewGroup_(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Builds the view group in code (the settings dialog), inflated and bound as from a layout.
     */
    public static SetKidsInfoViewGroup build(Context context, AttributeSet attrs) {
        SetKidsInfoViewGroup_ instance = new SetKidsInfoViewGroup_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    /**
     * Inflates viewgroup_set_kids_info into this view once, binds the views, then runs init.
     */
    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.viewgroup_set_kids_info, this);
            birthdaySpinner = (Spinner) findViewById(R.id.birthdaySpinner);
            genderSpinner = (Spinner) findViewById(R.id.genderSpinner);
            finishButton = (Button) findViewById(R.id.finishButton);
            init();
        }
        super.onFinishInflate();
    }

}
