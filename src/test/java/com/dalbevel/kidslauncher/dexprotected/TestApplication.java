package com.dalbevel.kidslauncher.dexprotected;

import com.parse.ParseReset;

/**
 * The application Robolectric makes for each test: the app's own, after Parse is reset, since
 * Parse may be initialised only once per class loader.
 */
public class TestApplication extends Application {
    @Override
    public void onCreate() {
        ParseReset.destroy();
        super.onCreate();
    }
}
