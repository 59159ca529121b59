/*
 * Sets the inherited analytics helper before the base onCreate runs, adds the set_pin_code menu,
 * and sends its close item to closeLauncher when no base class has handled it.
 */
package com.dalbevel.kidslauncher.dexprotected.pincode;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.dexprotected.utils.analytics.AnalyticsUtil_;

public final class SetPinCodeActivity_
    extends SetPinCodeActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Done first, so analyticsUtil is already set when the base onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
        analyticsUtil = AnalyticsUtil_.getInstance_(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.set_pin_code, menu);
        // The menu is inflated before super, so the base classes see these items; their return
        // value decides whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The base classes get the item first; only an item they leave unhandled reaches
     * closeLauncher.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = super.onOptionsItemSelected(item);
        if (handled) {
            return true;
        }
        int itemId_ = item.getItemId();
        if (itemId_ == R.id.action_close_app) {
            closeLauncher();
            return true;
        }
        // False lets the item go on to any other handler.
        return false;
    }

}
