/*
 * Abstract base for touch handling: subclasses supply TouchDown and TouchUp, and PreventLongClick
 * forwards to the attached TouchPanel only when one has been set.
 */
package com.dalbevel.kidslauncher.dexprotected.widgets;

import com.dalbevel.kidslauncher.dexprotected.views.TouchPanel;

abstract public class TouchManagement {

    abstract void TouchDown();

    abstract void TouchUp();

    private TouchPanel mTouchPanel;

    public void setTouchPanel(TouchPanel touchPanel){
        mTouchPanel = touchPanel;
    }

    void PreventLongClick(){
        if (mTouchPanel!=null){
            mTouchPanel.preventLongClick();
        }
    }
}
