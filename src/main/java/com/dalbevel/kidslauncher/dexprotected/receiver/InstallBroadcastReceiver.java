/*
 * Handles the install referrer broadcast. It decodes the referrer extra once and stores it whole,
 * then splits it into key=value parts and stores each of the five utm_ keys it knows. Unknown keys
 * and parts without "=" are skipped, and a broadcast without the extra stores nothing.
 */
package com.dalbevel.kidslauncher.dexprotected.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalbevel.kidslauncher.dexprotected.prefs.InstallPrefs_;

import org.androidannotations.annotations.EReceiver;
import org.androidannotations.annotations.sharedpreferences.Pref;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Install referrer receiver: stores the whole "referrer" extra and its utm_* parameters (a
 * URL-encoded query string) in installPrefs.
 */
@EReceiver
public class InstallBroadcastReceiver extends BroadcastReceiver {

    @Pref
    InstallPrefs_ installPrefs;

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer == null) {
            return;
        }
        try {
            // If decoding fails, the raw string is kept and still stored and parsed.
            referrer = URLDecoder.decode(referrer, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        installPrefs.utm_referrer().put(referrer);

        // For example, "utm_source=site&utm_medium=banner" stores "site" as source and "banner" as
        // medium.
        for (String param : referrer.split("&")) {
            // The limit of 2 keeps later "=" inside the value: "utm_term=a=b" gives the value
            // "a=b".
            String[] pair = param.split("=", 2);
            if (pair.length < 2) {
                continue;
            }
            String value = pair[1];
            // Each put overwrites, so if a key repeats, its last value is the one kept.
            switch (pair[0]) {
                case "utm_source":
                    installPrefs.utm_source().put(value);
                    break;
                case "utm_medium":
                    installPrefs.utm_medium().put(value);
                    break;
                case "utm_term":
                    installPrefs.utm_term().put(value);
                    break;
                case "utm_content":
                    installPrefs.utm_content().put(value);
                    break;
                case "utm_campaign":
                    installPrefs.utm_campaign().put(value);
                    break;
            }
        }
    }
}
