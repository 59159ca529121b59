/*
 * Builds a full-size overlay from the info_toast layout, with a header, content text, an overlay
 * view and one button whose clicks go to an optional listener. Each setter looks up its view by id
 * in the inflated layout on every call, so each of those ids must exist there.
 */
package com.dalbevel.kidslauncher.dexprotected.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalbevel.kidslauncher.R;

public class LocationErrorPopup extends RelativeLayout {

    public enum Type {
        TRACKING_DISABLED,
        TRACKING_NO_LOCATIONS
    }

    public Type type = Type.TRACKING_DISABLED;

    public interface ErrorPopupListener {
        void onButtonClick();
    }

    private ErrorPopupListener mListener;

    public LocationErrorPopup(Context context) {
        super(context);
        setFocusable(true);
        // The popup and the inflated layout both fill their parent; inflating with a null root
        // ignores the layout's own root parameters, so they are set again here.
        setLayoutParams(new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View parentView = LayoutInflater.from(context).inflate(R.layout.info_toast,
                null);
        parentView.setLayoutParams(new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(parentView);

        View btn = parentView.findViewById(R.id.info_toast_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks made before a listener is set are ignored.
                if (mListener != null) {
                    mListener.onButtonClick();
                }
            }
        });
     }

    public void setErrorPopupListener(ErrorPopupListener errorPopupListener) {
        mListener = errorPopupListener;
    }

    /**
     * Takes a string resource id, not a number to display.
     */
    public void setTitle(int title) {
        ((TextView) findViewById(R.id.info_toast_header)).setText(title);
    }

    public void setTitle(String title) {
        ((TextView) findViewById(R.id.info_toast_header)).setText(title);
    }


    public void setText(int text) {
        ((TextView) findViewById(R.id.info_toast_content)).setText(text);
    }

    public void setText(String text) {
        ((TextView) findViewById(R.id.info_toast_content)).setText(text);
    }

    public void setButtonText(int text) {
        ((Button) findViewById(R.id.info_toast_button)).setText(text);
    }

    public void setButtonText(String text) {
        ((Button) findViewById(R.id.info_toast_button)).setText(text);
    }

    /**
     * Takes a View visibility constant such as View.GONE; the button setter below works the same
     * way.
     */
    public void setOverlayVisibility(int visibility) {
        findViewById(R.id.info_toast_overlay).setVisibility(visibility);
    }

    public void setButtonVisibility(int visibility) {
        findViewById(R.id.info_toast_button).setVisibility(visibility);
    }
}
