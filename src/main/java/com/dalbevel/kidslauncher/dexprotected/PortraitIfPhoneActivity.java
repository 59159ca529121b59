/*
 * Base activity for the launcher's screens. It enables the launcher component before the normal
 * onCreate, then locks phones to portrait. It sets first-launch analytics properties while
 * FIRST_RUN is absent or true, and onDestroy flushes analytics before teardown.
 */
package com.dalbevel.kidslauncher.dexprotected;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dalbevel.kidslauncher.dexprotected.utils.ScreenOrientationUtil;
import com.dalbevel.kidslauncher.dexprotected.utils.SetDefaultUtil;
import com.dalbevel.kidslauncher.dexprotected.utils.analytics.AnalyticsUtil;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;

@EActivity
public class PortraitIfPhoneActivity extends AppCompatActivity {

    public static final String SHARED_PREFS = "com.dalbevel.kidslauncher";
    public static final String KEY_FIRST_START = "FIRST_RUN";

    /**
     * Injected by the generated subclass; public so subclasses such as MainActivity can call it.
     */
    @Bean
    public
    AnalyticsUtil analyticsUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SetDefaultUtil.enableLauncher(getApplicationContext(), true);

        super.onCreate(savedInstanceState);
        ScreenOrientationUtil.portraitIfPhone(this);

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        // FIRST_RUN is read but not written here, so first-launch properties are set on every
        // create until something stores false.
        boolean isFirstRun = prefs.getBoolean(KEY_FIRST_START, true);
        if(isFirstRun) {
            analyticsUtil.setFirstLaunchSuperProperties();
        }

    }

    @Override
    protected void onDestroy() {
        analyticsUtil.flush();
        super.onDestroy();
    }
}
