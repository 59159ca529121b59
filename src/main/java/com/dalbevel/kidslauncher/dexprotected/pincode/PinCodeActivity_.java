/*
 * Gives PinCodeActivity its analytics helper, from AnalyticsUtil_.getInstance_ with this activity,
 * in init_, which runs before the base onCreate.
 */
package com.dalbevel.kidslauncher.dexprotected.pincode;

import android.os.Bundle;

import com.dalbevel.kidslauncher.dexprotected.utils.analytics.AnalyticsUtil_;

public final class PinCodeActivity_
    extends PinCodeActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // analyticsUtil is inherited from PortraitIfPhoneActivity, whose onCreate uses it.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
        analyticsUtil = AnalyticsUtil_.getInstance_(this);
    }

}
