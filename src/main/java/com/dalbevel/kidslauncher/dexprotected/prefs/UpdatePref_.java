/*
 * Wraps the private UpdatePref file. Its version() reader returns 0 when the key is absent, and
 * edit() returns an editor whose version() queues a new int to be written on apply.
 */
package com.dalbevel.kidslauncher.dexprotected.prefs;

public final class UpdatePref_
    extends org.androidannotations.api.sharedpreferences.SharedPreferencesHelper
{

    public UpdatePref_(android.content.Context context) {
        super(context.getSharedPreferences("UpdatePref", android.content.Context.MODE_PRIVATE));
    }

    public com.dalbevel.kidslauncher.dexprotected.prefs.UpdatePref_.UpdatePrefEditor_ edit() {
        return new com.dalbevel.kidslauncher.dexprotected.prefs.UpdatePref_.UpdatePrefEditor_(getSharedPreferences());
    }

    public org.androidannotations.api.sharedpreferences.IntPrefField version() {
        // A stored 0 and a missing key read the same, so this getter alone cannot tell a
        // never-written key from an explicit 0.
        return intField("version", 0);
    }

    public final static class UpdatePrefEditor_
        extends org.androidannotations.api.sharedpreferences.EditorHelper<com.dalbevel.kidslauncher.dexprotected.prefs.UpdatePref_.UpdatePrefEditor_>
    {

        UpdatePrefEditor_(android.content.SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public org.androidannotations.api.sharedpreferences.IntPrefEditorField<com.dalbevel.kidslauncher.dexprotected.prefs.UpdatePref_.UpdatePrefEditor_> version() {
            return intField("version");
        }

    }

}
