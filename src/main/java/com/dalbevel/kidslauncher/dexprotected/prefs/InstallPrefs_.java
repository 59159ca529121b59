/*
 * Wraps the private InstallPrefs preferences file with one typed reader per key and a nested
 * editor with one typed writer per key. Callers read through the outer getters, which fall back to
 * an empty string or 0 when a key is absent. To write, a caller calls edit(), chains put calls on
 * the returned fields, and finishes with apply so the queued values reach the file. The reader and
 * editor must name each key identically, because each side finds a value only by its key string.
 */
package com.dalbevel.kidslauncher.dexprotected.prefs;

public final class InstallPrefs_
    extends org.androidannotations.api.sharedpreferences.SharedPreferencesHelper
{

    public InstallPrefs_(android.content.Context context) {
        // Every instance opens the same named file, so on Android a value written through one
        // instance is seen by another in the same process. MODE_PRIVATE limits the file to this
        // app's user id.
        super(context.getSharedPreferences("InstallPrefs", android.content.Context.MODE_PRIVATE));
    }

    public com.dalbevel.kidslauncher.dexprotected.prefs.InstallPrefs_.InstallPrefsEditor_ edit() {
        return new com.dalbevel.kidslauncher.dexprotected.prefs.InstallPrefs_.InstallPrefsEditor_(getSharedPreferences());
    }

    public org.androidannotations.api.sharedpreferences.StringPrefField utm_referrer() {
        // An absent key reads as an empty string here, because the interface declares no default
        // for any utm_ field. The other five utm_ getters behave the same way.
        return stringField("utm_referrer", "");
    }

    public org.androidannotations.api.sharedpreferences.StringPrefField utm_source() {
        return stringField("utm_source", "");
    }

    public org.androidannotations.api.sharedpreferences.StringPrefField utm_medium() {
        return stringField("utm_medium", "");
    }

    public org.androidannotations.api.sharedpreferences.StringPrefField utm_term() {
        return stringField("utm_term", "");
    }

    public org.androidannotations.api.sharedpreferences.StringPrefField utm_content() {
        return stringField("utm_content", "");
    }

    public org.androidannotations.api.sharedpreferences.StringPrefField utm_campaign() {
        return stringField("utm_campaign", "");
    }

    public org.androidannotations.api.sharedpreferences.IntPrefField Day() {
        // Keys are case-sensitive, so "Day" here and a lowercase "day" would be separate entries
        // even within one file. Each of these four ints reads 0 until it is set.
        return intField("Day", 0);
    }

    public org.androidannotations.api.sharedpreferences.IntPrefField Week() {
        return intField("Week", 0);
    }

    public org.androidannotations.api.sharedpreferences.IntPrefField Month() {
        return intField("Month", 0);
    }

    public org.androidannotations.api.sharedpreferences.IntPrefField Year() {
        return intField("Year", 0);
    }

    public org.androidannotations.api.sharedpreferences.StringPrefField ab() {
        // ab is stored and read exactly like the utm_ strings, with an empty-string fallback.
        return stringField("ab", "");
    }

    /**
     * This is the editor returned by edit(). Each of its methods returns a field bound to one key,
     * and that field's put records a value and hands back this editor, so further puts can be
     * chained before apply.
     */
    public final static class InstallPrefsEditor_
        extends org.androidannotations.api.sharedpreferences.EditorHelper<com.dalbevel.kidslauncher.dexprotected.prefs.InstallPrefs_.InstallPrefsEditor_>
    {

        InstallPrefsEditor_(android.content.SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public org.androidannotations.api.sharedpreferences.StringPrefEditorField<com.dalbevel.kidslauncher.dexprotected.prefs.InstallPrefs_.InstallPrefsEditor_> utm_referrer() {
            return stringField("utm_referrer");
        }

        public org.androidannotations.api.sharedpreferences.StringPrefEditorField<com.dalbevel.kidslauncher.dexprotected.prefs.InstallPrefs_.InstallPrefsEditor_> utm_source() {
            return stringField("utm_source");
        }

        public org.androidannotations.api.sharedpreferences.StringPrefEditorField<com.dalbevel.kidslauncher.dexprotected.prefs.InstallPrefs_.InstallPrefsEditor_> utm_medium() {
            return stringField("utm_medium");
        }

        public org.androidannotations.api.sharedpreferences.StringPrefEditorField<com.dalbevel.kidslauncher.dexprotected.prefs.InstallPrefs_.InstallPrefsEditor_> utm_term() {
            return stringField("utm_term");
        }

        public org.androidannotations.api.sharedpreferences.StringPrefEditorField<com.dalbevel.kidslauncher.dexprotected.prefs.InstallPrefs_.InstallPrefsEditor_> utm_content() {
            return stringField("utm_content");
        }

        public org.androidannotations.api.sharedpreferences.StringPrefEditorField<com.dalbevel.kidslauncher.dexprotected.prefs.InstallPrefs_.InstallPrefsEditor_> utm_campaign() {
            return stringField("utm_campaign");
        }

        public org.androidannotations.api.sharedpreferences.IntPrefEditorField<com.dalbevel.kidslauncher.dexprotected.prefs.InstallPrefs_.InstallPrefsEditor_> Day() {
            // Values written under "Day" must stay ints, because the outer Day() reads them as an
            // int. Android's getInt throws ClassCastException if another type was stored under the
            // same key, and the same holds for Week, Month and Year.
            return intField("Day");
        }

        public org.androidannotations.api.sharedpreferences.IntPrefEditorField<com.dalbevel.kidslauncher.dexprotected.prefs.InstallPrefs_.InstallPrefsEditor_> Week() {
            return intField("Week");
        }

        public org.androidannotations.api.sharedpreferences.IntPrefEditorField<com.dalbevel.kidslauncher.dexprotected.prefs.InstallPrefs_.InstallPrefsEditor_> Month() {
            return intField("Month");
        }

        public org.androidannotations.api.sharedpreferences.IntPrefEditorField<com.dalbevel.kidslauncher.dexprotected.prefs.InstallPrefs_.InstallPrefsEditor_> Year() {
            return intField("Year");
        }

        public org.androidannotations.api.sharedpreferences.StringPrefEditorField<com.dalbevel.kidslauncher.dexprotected.prefs.InstallPrefs_.InstallPrefsEditor_> ab() {
            return stringField("ab");
        }

    }

}
