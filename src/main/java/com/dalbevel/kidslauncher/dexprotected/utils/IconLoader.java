package com.dalbevel.kidslauncher.dexprotected.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.io.InputStream;

public class IconLoader extends BaseImageDownloader {
    private PackageManager pm = null;

    public IconLoader(Context context) {
        super(context);
    }

    @Override
    protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
        InputStream stream;
        if (imageUri.startsWith("package://")) {
            if (pm == null) {
                pm = context.getPackageManager();
            }
            String[] pieces = imageUri.substring("package://".length()).split("/");
            try {
                //Get resource
                ComponentName cn = new ComponentName(pieces[0], pieces[1]);
                ActivityInfo info = pm.getActivityInfo(cn, PackageManager.GET_ACTIVITIES);
                ApplicationInfo app = pm.getApplicationInfo(pieces[0],PackageManager.GET_META_DATA);
                Resources resources = pm.getResourcesForApplication(app);
                try {
                    // getIconResource gives the activity's icon, or the application's icon when
                    // the activity has none.
                    stream = resources.openRawResource(info.getIconResource());
                } catch (Exception e) {
                    // System drawable ids resolve through any application's Resources, so the
                    // default icon can be opened here.
                    stream = resources.openRawResource(android.R.drawable.sym_def_app_icon);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                stream = super.getStreamFromOtherSource(imageUri, extra);
            }
        } else {
            stream = super.getStreamFromOtherSource(imageUri, extra);
        }
        return stream;
    }
}
