/*
 * Gives typed access to the private DayView preferences file. The constructor opens the file,
 * day() reads the long stored under the key "day", and edit() returns an editor. That editor's
 * day() queues a write, which reaches the file once the editor chain is applied.
 */
package com.dalbevel.kidslauncher.dexprotected.prefs;

public final class DayView_
    extends org.androidannotations.api.sharedpreferences.SharedPreferencesHelper
{

    public DayView_(android.content.Context context) {
        super(context.getSharedPreferences("DayView", android.content.Context.MODE_PRIVATE));
    }

    public com.dalbevel.kidslauncher.dexprotected.prefs.DayView_.DayViewEditor_ edit() {
        return new com.dalbevel.kidslauncher.dexprotected.prefs.DayView_.DayViewEditor_(getSharedPreferences());
    }

    public org.androidannotations.api.sharedpreferences.LongPrefField day() {
        // This key must be spelled the same as the editor's key "day", and this 0 must match the
        // interface's @DefaultLong(0). A read yields 0 until some value has been put.
        return longField("day", 0L);
    }

    public final static class DayViewEditor_
        extends org.androidannotations.api.sharedpreferences.EditorHelper<com.dalbevel.kidslauncher.dexprotected.prefs.DayView_.DayViewEditor_>
    {

        DayViewEditor_(android.content.SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public org.androidannotations.api.sharedpreferences.LongPrefEditorField<com.dalbevel.kidslauncher.dexprotected.prefs.DayView_.DayViewEditor_> day() {
            return longField("day");
        }

    }

}
