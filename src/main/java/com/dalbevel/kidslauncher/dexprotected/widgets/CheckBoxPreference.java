/*
 * Shows a checkbox preference in a custom row layout that adds a title, an optional summary, two
 * time buttons and a placeholder view shown in place of the checkbox when the premium flag is off.
 * Setters store their value in fields and also apply it to the views when a row is bound, and
 * onBindView reapplies the stored values to each freshly bound row, so callers may set them before
 * or after binding. Clicks go to three caller-supplied listeners. The premium flag and the
 * body-enabled flag decide which clicks and check changes get through.
 */
package com.dalbevel.kidslauncher.dexprotected.widgets;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dalbevel.kidslauncher.R;

public class CheckBoxPreference extends android.preference.CheckBoxPreference {

	/**
	 * Gates setChecked and is passed to each click listener; while false the checkbox is hidden
	 * and check changes are ignored.
	 */
	private boolean mIsPremium = true;
	
	private Intent mSettingsIntent;	
	private Fragment mFragment;
	private OnCheckedChangeListener mOnCheckedChange = null; 
	private OnCustomClickListener mOnCustomClick = null;
	private OnIntervalClickListener mOnIntervalClickListener = null;
	private CheckBox mCheckBox;
	private TextView mTitleText;
	private TextView mSummaryText;
	private Button mTimeTo;
	private Button mTimeFrom;
	private int mTimeIntervalVisibility = View.GONE;
	private int mSummaryVisibility = View.VISIBLE;
	/**
	 * Set by setEnabledBody, not by setEnabled; it gates the custom and interval click callbacks
	 * and feeds the enabled look chosen in setPremiumEnabled.
	 */
	private boolean mIsEnabled = true;
	private String mToText;
	private String mFromText;
	private View.OnClickListener onPremiumRadioClick;
	private View mRadioPremium;
	
	public CheckBoxPreference(Context context) {
		this(context, null);
	}

	public CheckBoxPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Clearing the widget layout drops the framework's widget slot, because the custom layout
	 * carries its own checkbox and buttons.
	 */
	public CheckBoxPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWidgetLayoutResource(0);
		setLayoutResource(R.layout.checkboxpreference);
	}

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Tapping the text area does not toggle the box; it only reports the tap to the custom
        // click listener.
        View textLayout = view.findViewById(R.id.inputmethod_pref);
		if (textLayout != null) {
			textLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onCheckBoxClicked();					
				}
			});
		}
		// Reattaches the placeholder listener to each new row, since setOnPremiumRadioClick only
		// reaches a row already bound. The layout must contain this view, because it is used
		// without a null check.
		mRadioPremium = view.findViewById(R.id.radiobutton_premium_disabled);
		mRadioPremium.setOnClickListener(onPremiumRadioClick);
		
		mCheckBox = (CheckBox)view.findViewById(R.id.radiobutton);
		mTitleText = (TextView)view.findViewById(android.R.id.title);
		mSummaryText = (TextView)view.findViewById(android.R.id.summary);

		mTimeFrom = (Button)view.findViewById(R.id.spinner_from);
		mTimeTo = (Button)view.findViewById(R.id.spinner_to);
		
		mTimeFrom.setVisibility(mTimeIntervalVisibility);
		mTimeTo.setVisibility(mTimeIntervalVisibility);
		
		mSummaryText.setVisibility(mSummaryVisibility);
		
		// The time buttons get their texts and click listeners only when both texts were set
		// before binding; otherwise they keep the layout's text and do nothing on click.
		if (mToText != null && mFromText != null) {
			setFromText(mFromText);
			setToText(mToText);

			mTimeTo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (mOnIntervalClickListener != null && mIsEnabled) {
						mOnIntervalClickListener.onToClick(CheckBoxPreference.this, mIsPremium);
					}
				}
			});

			mTimeFrom.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (mOnIntervalClickListener != null && mIsEnabled) {
						mOnIntervalClickListener.onFromClick(CheckBoxPreference.this, mIsPremium);
					}
				}
			});
			
		}
		
        // The box is synced before this row's listener is attached; a listener left on a reused
        // view has no effect here, because setChecked ignores an unchanged value.
        mCheckBox.setChecked(isChecked());
        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Routes the user's toggle through the overriding setChecked, so the premium gate,
				// the body enabling and the listener all apply.
				CheckBoxPreference.this.setChecked(isChecked);
				
			}
		});
        mTitleText.setText(getTitle());
        mSummaryText.setText(getSummary());
        
        if (getSummary() == null || getSummary().equals("") || mSummaryVisibility == View.GONE) {
        	mSummaryText.setVisibility(View.GONE);
        } else {
        	mSummaryText.setVisibility(View.VISIBLE);
        }
        
        // Runs last so the premium flag decides whether the checkbox or the placeholder is shown
        // and whether the texts look enabled.
        setPremiumEnabled(mIsPremium);
    }

    public void setOnPremiumRadioClick(View.OnClickListener onClickListener) {
    	onPremiumRadioClick = onClickListener;
    	if (mRadioPremium != null) {
    		mRadioPremium.setOnClickListener(onPremiumRadioClick);
    	}
    }
    
    /**
     * Changes the look of the texts and buttons and the mIsEnabled gate; the framework's enabled
     * state and the checkbox are left as they are.
     */
    public void setEnabledBody(boolean enabled) {
    	mIsEnabled = enabled;
		if (mTitleText != null) {
			mTitleText.setEnabled(enabled);
		}
		if (mSummaryText != null) {
			mSummaryText.setEnabled(enabled);
		}
		if (mTimeTo != null) {
			mTimeTo.setEnabled(enabled);
		}
		if (mTimeFrom != null) {
			mTimeFrom.setEnabled(enabled);
		}
    }
    
    /**
     * Pushes the state to the texts and time buttons as well, but leaves mIsEnabled unchanged.
     */
    @Override
    public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (mTitleText != null) {
			mTitleText.setEnabled(enabled);
		}
		if (mSummaryText != null) {
			mSummaryText.setEnabled(enabled);
		}
		if (mTimeTo != null) {
			mTimeTo.setEnabled(enabled);
		}
		if (mTimeFrom != null) {
			mTimeFrom.setEnabled(enabled);
		}
}    
    
    /**
     * Before a row is bound the flag is only stored and onBindView applies it later. Texts look
     * enabled only when the body flag, the premium flag and the framework enabled state are all
     * true.
     */
    public void setPremiumEnabled(boolean enabled) {
    	mIsPremium = enabled;
    	if (mCheckBox != null) {
    		if (enabled) {
    			mCheckBox.setVisibility(View.VISIBLE);
    			mRadioPremium.setVisibility(View.GONE);
    		} else {
    			mCheckBox.setVisibility(View.GONE);
    			mRadioPremium.setVisibility(View.VISIBLE);
    		}
    		if (mTitleText != null) {
    			mTitleText.setEnabled(mIsEnabled && enabled && isEnabled());
    		}
    		if (mSummaryText != null) {
    			mSummaryText.setEnabled(mIsEnabled && enabled && isEnabled());
    		}
    	}
    }
    
    public void setTimeIntervalVisibility(int visibility) {
    	mTimeIntervalVisibility = visibility;
		if (mTimeFrom != null) {
			mTimeFrom.setVisibility(visibility);
			mTimeTo.setVisibility(visibility);
		}
    }
    
	public void setFromText(String text) {
		mFromText = text;
		if (mTimeFrom != null) {
			mTimeFrom.setText(text);
		}
    }
    
    public void setToText(String text) {
    	mToText = text;
		if (mTimeTo != null) {
			mTimeTo.setText(text);
		}
    }
    
	/**
	 * Stores the fragment and intent for onSettingsButtonClicked, which starts the activity only
	 * when both are non-null.
	 */
	public void setFragmentIntent(Fragment fragment, Intent intent) {
		mFragment = fragment;
		mSettingsIntent = intent;
	}

	protected void onCheckBoxClicked() {
		if (mOnCustomClick != null && mIsEnabled) {
			mOnCustomClick.onCustomClick(this, mIsPremium);
		}
	}

	protected void onSettingsButtonClicked() {
		if (mFragment != null && mSettingsIntent != null) {
			mFragment.startActivity(mSettingsIntent);
		}
	}


	public boolean isPremium() {
		return mIsPremium;
	}
	
	/**
	 * Ignored while not premium or when the value is unchanged. The body is enabled to match the
	 * new state, then the listener runs before super.setChecked, so isChecked() inside the
	 * listener still returns the old value.
	 */
	@Override
	public void setChecked(boolean checked) {
		if (mIsPremium && isChecked() != checked) {
			setEnabledBody(checked);
			if (mOnCheckedChange != null) {
				mOnCheckedChange.OnCheckedChange(this, checked);
			}
			super.setChecked(checked);
		}
	}
	
	public void setSummaryVisibility(int visibility) {
		mSummaryVisibility = visibility;
		if (mSummaryText != null) {
			mSummaryText.setVisibility(visibility);
		}
	}	
	
	// Listeners
	
    public interface OnCheckedChangeListener {
        public void OnCheckedChange(CheckBoxPreference view, boolean checked);
    }
    
    public interface OnCustomClickListener {
        public void onCustomClick(Preference preference, boolean isPremium);
    }	
    
    /**
     * Interface definition for a callback to be invoked when interval clicked
     */
    public interface OnIntervalClickListener {
        /**
         * Called when the from button is clicked.
         * @param preference The Preference view that was clicked.
         */
        public void onFromClick(Preference preference, boolean isPremium);

        /**
         * Called when the to button is clicked.
         * @param preference The Preference view that was clicked.
         */
        public void onToClick(Preference preference, boolean isPremium);
        
    }    
	
    public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
    	mOnCheckedChange = onCheckedChangeListener;
    }
    
    public void setOnCustomClickListener(OnCustomClickListener onCustomClickListener) {
    	mOnCustomClick = onCustomClickListener;
    }
    
    public void setOnIntervalClickListener(OnIntervalClickListener onIntervalClickListener) {
    	mOnIntervalClickListener = onIntervalClickListener;
    }
}
