/*
 * Reads and writes the private UnlimitedPref file. isPremium() reads false and orderId() reads an
 * empty string until an editor from edit() puts values and is applied.
 */
package com.dalbevel.kidslauncher.dexprotected.prefs;

public final class UnlimitedPref_
    extends org.androidannotations.api.sharedpreferences.SharedPreferencesHelper
{

    public UnlimitedPref_(android.content.Context context) {
        // This orderId key exists only in this file, so it never collides with the orderId key of
        // the TrialPref file.
        super(context.getSharedPreferences("UnlimitedPref", android.content.Context.MODE_PRIVATE));
    }

    public com.dalbevel.kidslauncher.dexprotected.prefs.UnlimitedPref_.UnlimitedPrefEditor_ edit() {
        return new com.dalbevel.kidslauncher.dexprotected.prefs.UnlimitedPref_.UnlimitedPrefEditor_(getSharedPreferences());
    }

    public org.androidannotations.api.sharedpreferences.BooleanPrefField isPremium() {
        return booleanField("isPremium", false);
    }

    public org.androidannotations.api.sharedpreferences.StringPrefField orderId() {
        return stringField("orderId", "");
    }

    /**
     * This editor is bound to the same file. Setting isPremium and orderId in one chain before
     * apply stores both together, whereas two separate applies can let a reader see one value
     * without the other.
     */
    public final static class UnlimitedPrefEditor_
        extends org.androidannotations.api.sharedpreferences.EditorHelper<com.dalbevel.kidslauncher.dexprotected.prefs.UnlimitedPref_.UnlimitedPrefEditor_>
    {

        UnlimitedPrefEditor_(android.content.SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public org.androidannotations.api.sharedpreferences.BooleanPrefEditorField<com.dalbevel.kidslauncher.dexprotected.prefs.UnlimitedPref_.UnlimitedPrefEditor_> isPremium() {
            return booleanField("isPremium");
        }

        public org.androidannotations.api.sharedpreferences.StringPrefEditorField<com.dalbevel.kidslauncher.dexprotected.prefs.UnlimitedPref_.UnlimitedPrefEditor_> orderId() {
            return stringField("orderId");
        }

    }

}
