/*
 * Shows a settings row with the account name as its title, a summary of the last sync, and a
 * button that rotates while a sync runs. onBindView looks up the views on every bind, fills them,
 * routes button taps to this class, and starts the rotation if SyncAdapter reports a sync in
 * progress. The views are kept in fields, so setEnabled, setSummary, setText, updateLastSyncInfo
 * and startAnimation only affect the screen after the first bind. The rotation repeats until a
 * repeat finds no sync running; its end callback restores the button background and refreshes the
 * summary.
 */
package com.dalbevel.kidslauncher.dexprotected.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.Preference;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.content.DeviceState;
import com.dalbevel.kidslauncher.dexprotected.auth.AccountsUtils;
import com.dalbevel.kidslauncher.dexprotected.sync.SyncAdapter;
import com.dalbevel.kidslauncher.dexprotected.utils.Utils;

public class SyncPreference extends Preference implements  View.OnClickListener {

    /**
     * Receives sync button taps; while it is null, taps are ignored.
     */
    private OnSyncClickListener mOnClickListener;

    public void setOnSyncClickListener(OnSyncClickListener onClickListener){
        mOnClickListener = onClickListener;
    }

    public SyncPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * The layout must contain the title, summary and sync button ids that onBindView looks up.
     */
    public void init(){
        setLayoutResource(R.layout.syncpreference);
    }

    private ImageView mSyncButton;
    private TextView mTitle;
    private TextView mSummary;
    @Override
    protected void onBindView(@NonNull View view) {
        super.onBindView(view);
        AccountsUtils accountsUtils = AccountsUtils.getInstance(getContext());

        mTitle = (TextView)view.findViewById(R.id.title);
        mTitle.setText(accountsUtils.getAccount());
        // Title and button start with the preference's enabled state; setEnabled keeps them
        // matched afterwards.
        mTitle.setEnabled(super.isEnabled());

        mSummary = (TextView)view.findViewById(R.id.summary);
        updateLastSyncInfo();

        mSyncButton = (ImageView)view.findViewById(R.id.sync_prefs_sync_button);
        mSyncButton.setEnabled(super.isEnabled());
        mSyncButton.setOnClickListener(this);

        // A rebind during a sync starts the spin again on the newly bound button.
        if (SyncAdapter.isSyncRunning()) {
            startAnimation();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (mTitle!=null){
            mTitle.setEnabled(enabled);
        }
        if(mSyncButton!=null){
            mSyncButton.setEnabled(enabled);
        }
    }

    public void updateLastSyncInfo() {
        if(mSummary!=null) {
            DeviceState deviceState = DeviceState.getInstance(getContext());
            String summary = getContext().getString(R.string.not_sync);
            // A null or zero time keeps the not-synced text. Any positive time is formatted and
            // paired with the completed or not-completed wording, chosen by isSyncComplete.
            if (deviceState.lastSyncTime!=null && deviceState.lastSyncTime > 0) {
                if (deviceState.isSyncComplete) {
                    summary = getContext().getString(R.string.sync_completed_at, Utils
                            .timeToString(getContext(), deviceState.lastSyncTime));
                }else{
                    summary = getContext().getString(R.string.sync_not_completed_at, Utils
                            .timeToString(getContext(), deviceState.lastSyncTime));
                }
            }
            mSummary.setText(summary);
        }
    }

    public void setSummary(String summary){
        if (mSummary != null) {
            mSummary.setText(summary);
        }
    }

    public void setText(String text){
        if (mTitle != null) {
            mTitle.setText(text);
        }
    }

    public void startAnimation(){
        if(mSyncButton!=null) {
            final Animation rotation = AnimationUtils.loadAnimation(getContext(), R.anim.refresh);
            // Repeats without limit, so only the repeat check below stops the spin.
            rotation.setRepeatCount(Animation.INFINITE);
            rotation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mSyncButton.setBackgroundColor(Color.TRANSPARENT);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    // Re-reads the theme's selectable background to replace what onAnimationStart
                    // cleared. setBackground exists only from Jelly Bean on.
                    int[] attrs = new int[]{R.attr.selectableItemBackground};
                    TypedArray ta = getContext().obtainStyledAttributes(attrs);
                    Drawable drawableFromTheme = ta.getDrawable(0);
                    ta.recycle();
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        //noinspection deprecation
                        mSyncButton.setBackgroundDrawable(drawableFromTheme);
                    } else {
                        mSyncButton.setBackground(drawableFromTheme);
                    }
                    updateLastSyncInfo();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                    // Checked once per cycle, so the spin stops at most one rotation after the
                    // sync ends.
                    if (!SyncAdapter.isSyncRunning()) {
                        mSyncButton.clearAnimation();
                    }
                }
            });
            // Skips the start while the button already has an animation, so repeated calls don't
            // restart it. post defers the start to the view's message queue.
            if (mSyncButton.getAnimation() == null) {
                mSyncButton.post(new Runnable() {
                    @Override
                    public void run() {
                        mSyncButton.startAnimation(rotation);
                    }
                });
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sync_prefs_sync_button:
                if (mOnClickListener != null) {
                    mOnClickListener.onSyncClick(this);
                }
                break;
            default:
                break;
        }
    }

    public interface OnSyncClickListener{
        void onSyncClick(Preference preference);
    }
}
