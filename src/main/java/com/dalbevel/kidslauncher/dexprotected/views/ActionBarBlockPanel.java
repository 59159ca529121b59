/*
 * Wraps a caller-supplied view as a panel that slides down into view on start and slides up out of
 * view on finish. It exposes the panel's delete and block buttons by looking them up by id. It
 * remembers the last visibility it set, so repeated start or finish calls do nothing.
 */
package com.dalbevel.kidslauncher.dexprotected.views;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.dalbevel.kidslauncher.R;

public class ActionBarBlockPanel {

    private View mCustomView = null;
    /**
     * Starts as GONE so that the first start() call counts as a change and plays the slide-in.
     */
    private int mVisibility = View.GONE;
    private Animation mAnimationSlideOutUp = null;
    private Animation mAnimationSlideInDown = null;

    public ActionBarBlockPanel(View customView) {
        mCustomView = customView;
        mAnimationSlideOutUp = AnimationUtils.loadAnimation(customView.getContext(), R.anim.slide_out_up);
        mAnimationSlideOutUp.setDuration(200);
        mAnimationSlideInDown = AnimationUtils.loadAnimation(customView.getContext(), R.anim.slide_in_down);
        mAnimationSlideInDown.setDuration(200);
    }

    public void start() {
        setVisibility(View.VISIBLE, true);
    }

    public View getDeleteButton() {
        return mCustomView.findViewById(R.id.action_mode_delete);
    }

    public View getBlockButton() {
        return mCustomView.findViewById(R.id.action_mode_block);
    }

    public void finish(boolean animation) {
        setVisibility(View.GONE, animation);
    }

    private void setVisibility(int visibility, boolean animation) {
        // Compares against the cached value, not the view's real visibility, so a visibility set
        // directly on the view is not noticed here.
        if (mVisibility != visibility) {
            // Cancels any slide still running before the new one starts.
            mCustomView.clearAnimation();
            mCustomView.setVisibility(visibility);
            if (visibility == View.GONE) {
                if (animation) {
                    // The slide-out plays only when the caller asks for animation, while the
                    // slide-in in the next branch always plays.
                    mCustomView.startAnimation(mAnimationSlideOutUp);
                }
            } else if (visibility == View.VISIBLE){
                mCustomView.startAnimation(mAnimationSlideInDown);
            }
            mVisibility = visibility;
        }
    }
}
