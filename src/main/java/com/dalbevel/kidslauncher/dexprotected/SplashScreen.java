/*
 * Shows the splash layout, enables the launcher component, starts the generated MainActivity_
 * outside the recents list, and finishes itself at once.
 */
package com.dalbevel.kidslauncher.dexprotected;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.dexprotected.utils.SetDefaultUtil;

public class SplashScreen extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        SetDefaultUtil.enableLauncher(getApplicationContext(), true);

        Intent main = new Intent(this, MainActivity_.class);
        // Excluded from recents so the launcher does not show up among the user's recent tasks.
        main.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(main);
        // Finishing right away keeps the splash off the back stack.
        finish();
    }

    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
}
