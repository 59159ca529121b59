/*
 * Builds AnalyticsUtil with the context and both preference objects filled in, which the parent
 * constructor leaves unset. getInstance_ returns a new instance on each call; rebind swaps the
 * context and recreates both preference objects, keeping the Mixpanel instance.
 */
package com.dalbevel.kidslauncher.dexprotected.utils.analytics;

import android.content.Context;

import com.dalbevel.kidslauncher.dexprotected.prefs.InstallPrefs_;
import com.dalbevel.kidslauncher.dexprotected.prefs.KidsInfo_;

public final class AnalyticsUtil_
    extends AnalyticsUtil
{

    private Context context_;

    private AnalyticsUtil_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static AnalyticsUtil_ getInstance_(Context context) {
        return new AnalyticsUtil_(context);
    }

    private void init_() {
        kidsInfo = new KidsInfo_(context_);
        installPrefs = new InstallPrefs_(context_);
        context = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
