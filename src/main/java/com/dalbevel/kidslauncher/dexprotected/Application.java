package com.dalbevel.kidslauncher.dexprotected;

import android.content.Context;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.dexprotected.utils.Constants;
import com.dalbevel.kidslauncher.dexprotected.utils.IconLoader;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.Parse;

public class Application extends android.app.Application {

    private static Context context;

    /**
     * The application itself. It is set in attachBaseContext, because content providers are
     * created (and LauncherContentProvider reads its authority through this) before onCreate.
     */
    public static Context getContext() {
        return context;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        context = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The server URL is a resource value pointing at the backend this build talks to.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(Constants.PARSE_APP_ID)
                .clientKey(Constants.PARSE_CLIENT_ID)
                .server(getString(R.string.parse_server_url))
                .build());

        // IconLoader serves the package:// icon URIs of installed apps.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .imageDownloader(new IconLoader(this))
                .build();
        ImageLoader.getInstance().init(config);
    }
}
