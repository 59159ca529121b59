/*
 * Wraps a radio button with a title, up to two description lines and an optional divider, all set
 * from custom XML attributes. init reads those attributes, inflates the layout and takes its
 * children by position. It then forwards touches on the three text views to the radio, so a tap on
 * any label acts on the button. Check changes are reported through the custom listener with this
 * view's id rather than the radio's.
 */
package com.dalbevel.kidslauncher.dexprotected.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalbevel.kidslauncher.R;

public class RadioButtonWithDescription extends FrameLayout implements View.OnTouchListener {

    public interface OnCheckChangedCustomListener{
        void onCheckChanged(int id, boolean isChecked);
    }

    private RadioButton mRadio;
    private TextView mText;
    private TextView mDescr;
    private TextView mSecondDescr;
    private View mDivider;
    /**
     * Holds the rb_d_checked value and the last value passed to setChecked; isChecked reads the
     * radio instead.
     */
    private boolean mIsChecked = false;
    private OnCheckChangedCustomListener mOnCheckChangedCustomListener;

    public void setOnCheckChangedCustomListener(OnCheckChangedCustomListener l) {
        mOnCheckChangedCustomListener = l;
    }

    public RadioButtonWithDescription(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        String text = "";
        String descr = "";
        String sDescr = "";

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RadioButtonWithDescription);
        // Only attributes set in XML are indexed, so the loop visits just those.
        int count = a.getIndexCount();
        boolean isHeader = true;

        for (int i = 0; i < count; i++)  {
            int attr = a.getIndex(i);
            switch (attr)
            {
                // Attributes that are not set keep the defaults above.
                case R.styleable.RadioButtonWithDescription_rb_a_text:
                    text = a.getString(attr);
                    break;
                case R.styleable.RadioButtonWithDescription_rb_b_description:
                    descr = a.getString(attr);
                    break;
                case R.styleable.RadioButtonWithDescription_rb_c_secondDescription:
                    sDescr = a.getString(attr);
                    break;
                case R.styleable.RadioButtonWithDescription_rb_d_checked:
                    mIsChecked = a.getBoolean(attr, false);
                    break;
                case R.styleable.RadioButtonWithDescription_rb_e_divider:
                    // Defaults to true, so the divider shows unless rb_e_divider is false.
                    isHeader = a.getBoolean(attr, true);
                    break;
            }
        }
        a.recycle();

        // Inflating with this as root attaches the layout's root under this FrameLayout and
        // returns this, so child 0 is that root.
        ViewGroup layout = (ViewGroup)LayoutInflater.from(getContext()).inflate(R.layout.radio_button_with_description, this);
        layout = (ViewGroup) layout.getChildAt(0);

        // The layout's children must stay in the order divider, radio, title, description, second
        // description, since the casts below depend on these positions.
        layout.getChildAt(0).setVisibility(isHeader ? View.VISIBLE : View.GONE);
        mDivider = layout.getChildAt(0);
        mRadio = (RadioButton) layout.getChildAt(1);
        mText = (TextView) layout.getChildAt(2);
        mDescr = (TextView) layout.getChildAt(3);
        mSecondDescr = (TextView) layout.getChildAt(4);

        mText.setOnTouchListener(this);
        mDescr.setOnTouchListener(this);
        mSecondDescr.setOnTouchListener(this);

        mText.setText(text);

        // Descriptions are hidden only here, from the XML values; the setters below change the
        // text but not the visibility.
        if (descr.isEmpty())
            mDescr.setVisibility(GONE);

        if (sDescr.isEmpty())
            mSecondDescr.setVisibility(GONE);

        mDescr.setText(descr);
        mSecondDescr.setText(sDescr);
        mRadio.setChecked(mIsChecked);

        mRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Called for user taps and for setChecked alike, since the radio's listener fires
                // on any change of state.
                if (mOnCheckChangedCustomListener != null)
                    mOnCheckChangedCustomListener.onCheckChanged(getId(), isChecked);
            }
        });
    }

    /**
     * The listener is attached to the radio rather than to this frame.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        mRadio.setOnClickListener(l);
    }

    /**
     * Passed to each child so that every part shows the same enabled state.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        mRadio.setEnabled(enabled);
        mText.setEnabled(enabled);
        mDescr.setEnabled(enabled);
        mDivider.setEnabled(enabled);
        mSecondDescr.setEnabled(enabled);
    }

    public void setText(String text) {
        mText.setText(text);
    }

    public void setDescription(String descr) {
        mDescr.setText(descr);
    }

    public void setSecondDescription(String descr) {
        mSecondDescr.setText(descr);
    }

    public void setChecked(boolean checked) {
        mIsChecked = checked;
        mRadio.setChecked(checked);
    }

    public boolean isChecked() {
        return mRadio.isChecked();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        mRadio.dispatchTouchEvent(event);
        return true;
    }
}
