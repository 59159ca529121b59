/*
 * Gives typed access to the private TrialPref file, pairing each outer getter with a write method
 * of the same key in the nested editor that edit() returns. Reads fall back to true for
 * isTrialAvailable and to false, 0 or an empty string for every other key. A never-written file
 * therefore reports a trial as available, with every time still 0.
 */
package com.dalbevel.kidslauncher.dexprotected.prefs;

public final class TrialPref_
    extends org.androidannotations.api.sharedpreferences.SharedPreferencesHelper
{

    public TrialPref_(android.content.Context context) {
        super(context.getSharedPreferences("TrialPref", android.content.Context.MODE_PRIVATE));
    }

    public com.dalbevel.kidslauncher.dexprotected.prefs.TrialPref_.TrialPrefEditor_ edit() {
        return new com.dalbevel.kidslauncher.dexprotected.prefs.TrialPref_.TrialPrefEditor_(getSharedPreferences());
    }

    public org.androidannotations.api.sharedpreferences.BooleanPrefField isTrialAvailable() {
        // This true is the only default here that differs from its type's zero value; it follows
        // the interface's @DefaultBoolean(true). Removing the key makes reads return true again.
        return booleanField("isTrialAvailable", true);
    }

    public org.androidannotations.api.sharedpreferences.LongPrefField untilTime() {
        // The three long times each read 0 until written. Their unit is whatever the writer puts,
        // because this class stores the number unchanged.
        return longField("untilTime", 0L);
    }

    public org.androidannotations.api.sharedpreferences.LongPrefField purchaseTime() {
        return longField("purchaseTime", 0L);
    }

    public org.androidannotations.api.sharedpreferences.StringPrefField orderId() {
        return stringField("orderId", "");
    }

    public org.androidannotations.api.sharedpreferences.BooleanPrefField isOneDayForShareAvailable() {
        // This defaults to false even though the interface declares no default, so the flag stays
        // off until a writer puts true.
        return booleanField("isOneDayForShareAvailable", false);
    }

    public org.androidannotations.api.sharedpreferences.LongPrefField oneDayTrialEndTime() {
        return longField("oneDayTrialEndTime", 0L);
    }

    public org.androidannotations.api.sharedpreferences.BooleanPrefField isOneDayTrialEnabled() {
        return booleanField("isOneDayTrialEnabled", false);
    }

    /**
     * Each field method of this editor queues a value for one key and returns the editor. Calls
     * such as isTrialAvailable().put(false).untilTime().put(t) can therefore be chained, and a
     * single apply writes them together.
     */
    public final static class TrialPrefEditor_
        extends org.androidannotations.api.sharedpreferences.EditorHelper<com.dalbevel.kidslauncher.dexprotected.prefs.TrialPref_.TrialPrefEditor_>
    {

        TrialPrefEditor_(android.content.SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public org.androidannotations.api.sharedpreferences.BooleanPrefEditorField<com.dalbevel.kidslauncher.dexprotected.prefs.TrialPref_.TrialPrefEditor_> isTrialAvailable() {
            return booleanField("isTrialAvailable");
        }

        public org.androidannotations.api.sharedpreferences.LongPrefEditorField<com.dalbevel.kidslauncher.dexprotected.prefs.TrialPref_.TrialPrefEditor_> untilTime() {
            return longField("untilTime");
        }

        public org.androidannotations.api.sharedpreferences.LongPrefEditorField<com.dalbevel.kidslauncher.dexprotected.prefs.TrialPref_.TrialPrefEditor_> purchaseTime() {
            return longField("purchaseTime");
        }

        public org.androidannotations.api.sharedpreferences.StringPrefEditorField<com.dalbevel.kidslauncher.dexprotected.prefs.TrialPref_.TrialPrefEditor_> orderId() {
            return stringField("orderId");
        }

        public org.androidannotations.api.sharedpreferences.BooleanPrefEditorField<com.dalbevel.kidslauncher.dexprotected.prefs.TrialPref_.TrialPrefEditor_> isOneDayForShareAvailable() {
            return booleanField("isOneDayForShareAvailable");
        }

        public org.androidannotations.api.sharedpreferences.LongPrefEditorField<com.dalbevel.kidslauncher.dexprotected.prefs.TrialPref_.TrialPrefEditor_> oneDayTrialEndTime() {
            return longField("oneDayTrialEndTime");
        }

        public org.androidannotations.api.sharedpreferences.BooleanPrefEditorField<com.dalbevel.kidslauncher.dexprotected.prefs.TrialPref_.TrialPrefEditor_> isOneDayTrialEnabled() {
            return booleanField("isOneDayTrialEnabled");
        }

    }

}
