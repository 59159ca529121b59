/*
 * Lets the user edit a preference's title and summary in one dialog: the framework's edit text
 * holds the title, and a second edit text built from the same attributes holds the summary. On a
 * positive close both become the preference's title and summary, are persisted as one string
 * joined by a fixed separator, and go to an optional listener. load splits that string back into
 * the two parts when the initial value is restored. The saved instance state carries both texts
 * when the preference is not persistent, and setSaveEnabled switches saving off.
 */
package com.dalbevel.kidslauncher.dexprotected.widgets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;

public class ExtendedEditTextPreference extends EditTextPreference {

	
	private EditText mSummaryEditText;
	private boolean mNeedToSave = true;
	private String mSplitChars = "9412356834gsra6774634543";
	
	public interface OnTextChangedListener {
	
	    public abstract void onTextChanged(String title, String summary);
	
	}	
	
	private OnTextChangedListener mOnTextChangedListener;


	public ExtendedEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ExtendedEditTextPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/**
	 * The title seeds the edit text, so the preference must have a non-null title when it is
	 * constructed.
	 */
	private void init(Context context, AttributeSet attrs) {
		setText(getTitle().toString());
		mSummaryEditText = new EditText(context, attrs);
		mSummaryEditText.setEnabled(true);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		EditText editText = mSummaryEditText;
		editText.setText(getSummary());
		
		// The summary field is reused across dialogs and a view can have only one parent, so it is
		// first removed from any earlier parent and then added through the EditTextPreference
		// hook.
		ViewParent oldParent = editText.getParent();
		if (oldParent != view) {
			if (oldParent != null) {
				((ViewGroup) oldParent).removeView(editText);
			}
			onAddEditTextToDialogView(view, editText);
		}
		
	}	
	
	/**
	 * Dependents are disabled whenever saving is on, whatever the text holds.
	 */
	@Override
	public boolean shouldDisableDependents() {
		return mNeedToSave;		
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			// Title and summary are set before save, because save builds the persisted string from
			// them.
			setTitle(getText());
			setSummary(mSummaryEditText.getText().toString());
			save();
			if (mOnTextChangedListener != null) {
				mOnTextChangedListener.onTextChanged(getText(), mSummaryEditText.getText().toString());
			}
		}
	}
	
	private static class SavedState extends Preference.BaseSavedState {
		String textTitle;
        String textSummary;

		
		public SavedState(Parcel source) {
            super(source);
            String[] strings = source.createStringArray();
            textTitle = strings[0];
            textSummary = strings[1];
		}
		
		public SavedState(Parcelable superState) {
			super(superState);
		}
		
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            String[] strings = {textTitle, textSummary};
            dest.writeStringArray(strings);
        }

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		// Persistent preferences skip this state; otherwise the summary must be non-null here.
		if (isPersistent()) {
			// No need to save instance state since it's persistent
			return superState;
		}
		final SavedState myState = new SavedState(superState);
		myState.textTitle = getTitle().toString();
		myState.textSummary = getSummary().toString();


		return myState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Only an exact SavedState instance is unpacked; anything else goes to the superclass.
		if (state == null || !state.getClass().equals(SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;	
		}
		SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        setText(myState.textTitle);
        setTitle(myState.textTitle);
        setSummary(myState.textSummary);
        save();
	}	

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		super.onSetInitialValue(restoreValue, defaultValue);
		if (restoreValue) {
			load();
		}
	}
	
	/**
	 * Joins title, separator and summary into one string: title "Tom" and summary "Home" become
	 * "Tom", then the separator, then "Home". A title or summary that contains the separator
	 * cannot be read back by load.
	 */
	private void save() {
		if (mNeedToSave) {
			String result = getTitle().toString() + mSplitChars + getSummary().toString();
			persistString(result);
		}
	}

	private void load() {
		if (mNeedToSave) {
			// The current title and summary, joined the same way, are the default when nothing is
			// persisted, so load then reapplies the current values.
			String result = getTitle().toString() + mSplitChars + getSummary().toString();			
			result = getPersistedString(result);
			String[] results = result.split(mSplitChars, -1);
			// Only exactly two parts are accepted. An empty summary ("a" + separator + "") gives
			// an empty second part, since the limit of -1 keeps trailing empty strings. A
			// separator inside the text gives more than two parts, and then nothing is loaded.
			if (results.length == 2) {		
				// The first part becomes both the edit text and the title, and save writes the
				// joined string back.
				setText(results[0]);
				setTitle(results[0]);
				setSummary(results[1]);
				save();
			}		
		}		
	}
	
	public void setSaveEnabled(boolean enabled) {
		mNeedToSave = enabled;
	}

	public void setOnTextChangedListener(OnTextChangedListener onTextChangedListener) {
		mOnTextChangedListener = onTextChangedListener;	
	}
}
