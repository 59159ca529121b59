/*
 * Shows a collapsible preference header that summarises the chosen weekdays and, when expanded,
 * offers a row of seven day toggle buttons in Sunday-first order. Selected days are kept as a
 * string of button positions, each a digit from 0 to 6, which is read when the buttons are built
 * and updated on each tap. Each tap is also reported to an optional listener. onCreateView builds
 * the buttons and marks the views as created, onBindView refreshes the summary and restores the
 * expanded state, and taps on the header areas switch between collapsed and expanded only while
 * enabled.
 */
package com.dalbevel.kidslauncher.dexprotected.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalbevel.kidslauncher.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class DayPickerCategory extends PreferenceCategory implements View.OnClickListener {
	private int mColorLit;
	private int mColorDim;
	private String[] mShortWeekDayStrings;
	private String[] mLongWeekDayStrings;	

	/**
	 * Indexed by button position 0 to 6, not by Calendar constant.
	 */
	private ToggleButton[] mDayButtons = new ToggleButton[7];
	private ViewGroup[] mDayButtonParents = new ViewGroup[7];
	
	// Views
	private TextView mDayOfWeek;
	private LinearLayout mRepeatDays;
	private View mExpandArea;
	private View mInfoArea;
	private View mHairLine;
	private View mCollapseArea;

	private String mTitle;
	private boolean mIsExpanded = false;
	private String mWeekends;
	
	/**
	 * Maps button position to a Calendar day constant, which also indexes the DateFormatSymbols
	 * weekday arrays; those arrays start at Calendar.SUNDAY, so position 0 gives the Sunday name.
	 */
	private final int[] DAY_ORDER = new int[] {
			Calendar.SUNDAY,
			Calendar.MONDAY,
			Calendar.TUESDAY,
			Calendar.WEDNESDAY,
			Calendar.THURSDAY,
			Calendar.FRIDAY,
			Calendar.SATURDAY,
	};
	
	public interface OnDayToggleCheck {
		void  onDayToggleCheck(int position, boolean isChecked);		
	}
	
	private OnDayToggleCheck mOnDayToggleCheck;
	
	public void setOnDayToggleCheck(OnDayToggleCheck onDayToggleCheck) {
		mOnDayToggleCheck = onDayToggleCheck;
	}
	
	public DayPickerCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public DayPickerCategory(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	/**
	 * attrs must be non-null and its android:title must be a string resource reference, since the
	 * resource id read here is passed straight to getString.
	 */
	private void init(AttributeSet attrs) {
		setLayoutResource(R.layout.alarm_time);
		
		DateFormatSymbols dfs = new DateFormatSymbols();
		mShortWeekDayStrings = dfs.getShortWeekdays();
		mLongWeekDayStrings = dfs.getWeekdays();
		
		Resources resources =
				getContext().getResources();

		// Text colors for selected and unselected day buttons.
		mColorLit = Color.WHITE;
		mColorDim = resources.getColor(
				R.color.gray_clock);
		
		int value = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "title", 0);
		mTitle = getContext().getString(value);
		
	}
	
	@Override
	protected View onCreateView(
			android.view.ViewGroup parent) {
		View view = super.onCreateView(parent);
		mDayOfWeek = (TextView)view.findViewById(R.id.daysOfWeek);
		mExpandArea = view.findViewById(R.id.expand_area);
		mHairLine = view.findViewById(R.id.hairline);
		mRepeatDays = (LinearLayout)view.findViewById(R.id.repeat_days);
		mInfoArea = view.findViewById(R.id.info_area);
		mCollapseArea = view.findViewById(R.id.collapse);
		mInfoArea.setOnClickListener(this);
		mCollapseArea.setOnClickListener(this);
			
		TextView header = (TextView)view.findViewById(R.id.label);
		header.setText(mTitle);
		TextView headerExpanded = (TextView)view.findViewById(R.id.label_expanded);
		headerExpanded.setText(mTitle);
		
		final LayoutInflater inflater = LayoutInflater.from(getContext());

		for (int i = 0; i < 7; i++) {
			final int buttonIndex = i;

			final ViewGroup dayButtonFrame = (ViewGroup) inflater.inflate(
					R.layout.day_button, mRepeatDays, false);
			final ToggleButton dayButton = (ToggleButton) dayButtonFrame.getChildAt(0);

			final int dayToShowIndex = DAY_ORDER[buttonIndex];

			dayButton.setText(mShortWeekDayStrings[dayToShowIndex]);
			dayButton.setTextOff(mShortWeekDayStrings[dayToShowIndex]);
			dayButton.setTextOn(mShortWeekDayStrings[dayToShowIndex]);
			dayButton.setContentDescription(
					mLongWeekDayStrings[dayToShowIndex]);

			mRepeatDays.addView(dayButtonFrame);
			mDayButtons[i] = dayButton;
			mDayButtonParents[i] = dayButtonFrame;
			
			// Position i starts lit when its digit appears in the string: with "06" the Sunday and
			// Saturday buttons start checked.
			if (mWeekends != null && mWeekends.contains(Integer.toString(i))) {
				turnOnDayOfWeek(i);
			} else {
				turnOffDayOfWeek(i);				
			}
			
			dayButtonFrame.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
                    // Tapping the frame toggles the inner button, and its color and the stored
                    // string follow: a checked position's digit is appended, an unchecked one's is
                    // removed.
                    mDayButtons[buttonIndex].toggle();
                    boolean isChecked = mDayButtons[buttonIndex].isChecked();
                    if (isChecked) {
                        turnOnDayOfWeek(buttonIndex);
                        mWeekends = mWeekends + buttonIndex;
                    } else {
                        turnOffDayOfWeek(buttonIndex);
                        mWeekends = mWeekends.replace(Integer.toString(buttonIndex), "");
                    }
                    if (mOnDayToggleCheck != null) {
                    	mOnDayToggleCheck.onDayToggleCheck(buttonIndex, isChecked);
                    } 
				}
			});
		}

		// Lets setEnabled collapse the area from now on, since collapsing touches these views.
		isViewCreated  = true;
		
		return view;
	}
	
	@Override
	protected void onBindView(View view) {
		// Reads the buttons built in onCreateView, so the view must already have been created.
		updateTitleDays();
		if (mIsExpanded) {
			expandAlarm();
		}
		super.onBindView(view);
	}
	
	
	private boolean isViewCreated = false;
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		isEnabled = enabled;
		// Disabling collapses the area once views exist, and the isEnabled flag then blocks
		// expanding by tap until the category is re-enabled.
		if (!enabled && isViewCreated) {
			collapseAlarm();
		}
	}
	
	private boolean isEnabled = true;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.info_area:
			if (isEnabled ) {
				expandAlarm();			
			}
			break;
		case R.id.collapse:
			if (isEnabled ) {
				collapseAlarm();				
			}
			break;
		}
		
	}

	/**
	 * Builds " - " followed by each checked day's short name and ", ", then cuts the last two
	 * characters: with Sunday and Monday checked, "Sun" and "Mon" give " - Sun, Mon". With none
	 * checked, " - " is cut to a single space.
	 */
	private void updateTitleDays() {
		String days = " - ";
		for (int i = 0; i < 7; i++) {
			if (mDayButtons[i].isChecked()) {
				days += mShortWeekDayStrings[DAY_ORDER[i]] + ", ";
			}
		}
		days = days.substring(0, days.length() - 2);
		mDayOfWeek.setText(days);
	}
	
	
	/**
	 * Also refreshes the summary so it shows taps made while expanded.
	 */
	private void collapseAlarm() {
		mExpandArea.setVisibility(View.GONE);
		mInfoArea.setVisibility(View.VISIBLE);
		mHairLine.setVisibility(View.VISIBLE);
		updateTitleDays();
		mIsExpanded = false;
	}

	private void expandAlarm() {
		mExpandArea.setVisibility(View.VISIBLE);
		mInfoArea.setVisibility(View.GONE);
		mHairLine.setVisibility(View.GONE);
		mIsExpanded = true;
	}
	
    private void turnOffDayOfWeek(int dayIndex) {
        mDayButtons[dayIndex].setChecked(false);
        mDayButtons[dayIndex].setTextColor(mColorDim);
    }

    private void turnOnDayOfWeek(int dayIndex) {
        mDayButtons[dayIndex].setChecked(true);
        mDayButtons[dayIndex].setTextColor(mColorLit);
    }

	/**
	 * Only read when the buttons are built, so a later call does not relight buttons on an
	 * existing view.
	 */
	public void setWeekends(String weekends) {
		mWeekends = weekends;
	}


}
