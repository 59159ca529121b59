/*
 * Stores two strings, pushToken and deviceUUID, in the app-private shared preferences file named
 * "Settings", on top of the AndroidAnnotations helper. Reads go through typed fields such as
 * pushToken(). Writes go through edit(): set fields on the returned editor, then apply it.
 */
package com.dalbevel.kidslauncher.dexprotected.shared_pref;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

/**
 * Android annotation generated class to store data in shared preferences container.
 */
public final class Settings_ extends SharedPreferencesHelper {

    public Settings_(Context context) {
        // MODE_PRIVATE limits the file to this app. Every Settings_ instance opens the same file
        // by name, whatever context it is given.
        super(context.getSharedPreferences("Settings", Context.MODE_PRIVATE));
    }

    public SettingsEditor_ edit() {
        return new SettingsEditor_(getSharedPreferences());
    }

    public StringPrefField pushToken() {
        // Both keys default to an empty string, so an unset value reads as "" rather than null.
        return stringField("pushToken", "");
    }

    public StringPrefField deviceUUID() {
        return stringField("deviceUUID", "");
    }

    public static final class SettingsEditor_ extends EditorHelper<SettingsEditor_> {

        SettingsEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public StringPrefEditorField<SettingsEditor_> pushToken() {
            return stringField("pushToken");
        }

        public StringPrefEditorField<SettingsEditor_> deviceUUID() {
            return stringField("deviceUUID");
        }
    }
}
