/*
 * Reads and writes the private KidsInfo file. Birthday() and Gender() return string fields that
 * read an empty string when unset, and edit() returns an editor whose same-named methods queue
 * writes until the editor is applied.
 */
package com.dalbevel.kidslauncher.dexprotected.prefs;

public final class KidsInfo_
    extends org.androidannotations.api.sharedpreferences.SharedPreferencesHelper
{

    public KidsInfo_(android.content.Context context) {
        super(context.getSharedPreferences("KidsInfo", android.content.Context.MODE_PRIVATE));
    }

    public com.dalbevel.kidslauncher.dexprotected.prefs.KidsInfo_.KidsInfoEditor_ edit() {
        return new com.dalbevel.kidslauncher.dexprotected.prefs.KidsInfo_.KidsInfoEditor_(getSharedPreferences());
    }

    public org.androidannotations.api.sharedpreferences.StringPrefField Birthday() {
        // The value is kept as free text and no format is checked here, so any parsing of it
        // belongs to the caller.
        return stringField("Birthday", "");
    }

    public org.androidannotations.api.sharedpreferences.StringPrefField Gender() {
        return stringField("Gender", "");
    }

    /**
     * This editor is bound to the file that edit() passes in. Its keys must be spelled exactly
     * like the readers' keys, or writes will land in entries the getters never read.
     */
    public final static class KidsInfoEditor_
        extends org.androidannotations.api.sharedpreferences.EditorHelper<com.dalbevel.kidslauncher.dexprotected.prefs.KidsInfo_.KidsInfoEditor_>
    {

        KidsInfoEditor_(android.content.SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public org.androidannotations.api.sharedpreferences.StringPrefEditorField<com.dalbevel.kidslauncher.dexprotected.prefs.KidsInfo_.KidsInfoEditor_> Birthday() {
            return stringField("Birthday");
        }

        public org.androidannotations.api.sharedpreferences.StringPrefEditorField<com.dalbevel.kidslauncher.dexprotected.prefs.KidsInfo_.KidsInfoEditor_> Gender() {
            return stringField("Gender");
        }

    }

}
