/*
 * Callback contract for a custom drag; start, update and end each get the dragged view and x, y.
 */
package com.dalbevel.kidslauncher.dexprotected;

import android.view.View;

public interface OnCustomDragListener {
    public void onDragStart (View dragView, int x, int y);
    public void onDragUpdate(View dragView, int x, int y);
    public void onDragEnd   (View dragView, int x, int y);
}
