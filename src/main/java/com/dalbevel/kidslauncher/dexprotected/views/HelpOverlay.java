/*
 * Shows one-time help screens keyed by name. An overlay inflates a shared frame, swaps its stub
 * for the given layout and is added to a parent view. Pressing OK records the name as shown in
 * private preferences, removes the overlay and calls the callback. initializeOverlay adds an
 * overlay only if the name is unmarked and the parent has no view with id help_overlay.
 * showOverlay clears the mark first so the screen appears again.
 */
package com.dalbevel.kidslauncher.dexprotected.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.dalbevel.kidslauncher.R;

public class HelpOverlay extends RelativeLayout{
    private static final String SETTINGS_FILE = "helpOverlaySettings";

    public interface OkClickListener {
        void onOkClick();
    }

    public static boolean wasShown(Context context, String name) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_FILE,
                Context.MODE_PRIVATE);
        return settings.getBoolean(name, false);
    }

    public static HelpOverlay initializeOverlay(final ViewGroup parent, String name, int layoutId, OkClickListener callback) {
        HelpOverlay overlay = null;
        // Returns null when the name is already marked as shown or when the parent's tree already
        // contains a view with id help_overlay.
        if (!wasShown(parent.getContext(), name) && parent.findViewById(R.id.help_overlay) == null) {
            overlay = new HelpOverlay(parent.getContext(), name, layoutId, callback);
            parent.addView(overlay);
        }

        return overlay;
    }

    public static HelpOverlay showOverlay(final ViewGroup parent, String name, int layoutId, OkClickListener callback) {
        //reset showed state and show again
        SharedPreferences settings = parent.getContext().getSharedPreferences(SETTINGS_FILE,
                Context.MODE_PRIVATE);
        // apply() updates the in-memory value at once, so the wasShown check inside
        // initializeOverlay already sees false.
        settings.edit().putBoolean(name, false).apply();

        return initializeOverlay(parent, name, layoutId, callback);
    }


    private HelpOverlay(Context context, final String name, int layoutId, final OkClickListener callback) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.help_overlay, this, true);

        ViewStub helpStub = (ViewStub) findViewById(R.id.help_stub);
        // The layout must be set before inflate. inflate replaces the stub, so this can happen
        // only once per overlay.
        helpStub.setLayoutResource(layoutId);
        helpStub.inflate();

        Button okButton = (Button) findViewById(R.id.help_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The parent is read at click time, so the overlay must still be attached when OK
                // is pressed.
                hideOverlay(name, (ViewGroup) HelpOverlay.this.getParent(), HelpOverlay.this, callback);
            }
        });
    }

    public static void hideOverlay(String name, ViewGroup parent, View overlay, OkClickListener callback) {
        SharedPreferences settings = parent.getContext().getSharedPreferences(SETTINGS_FILE,
                Context.MODE_PRIVATE);
        // The name is marked before removal, so later initializeOverlay calls for it return null
        // until showOverlay clears the mark.
        settings.edit().putBoolean(name, true).apply();
        parent.removeView(overlay);
        if (callback != null) {
            callback.onOkClick();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch, so the views beneath cannot be used while the overlay is showing.
        return true;
    }
}
