/*
 * Stores one row per app per day with a usage duration, through the launcher's content provider. A
 * record is built either from a cursor row read by the fixed positions in ColumnIndexes, or fresh
 * for an app with the current day and zero duration. getTodays loads the current day's rows into a
 * map keyed by app id. save writes a record back on a background thread, updating by id or
 * inserting and keeping the new id. ContentDescription holds the table name, URIs, schema and
 * projection that these calls share.
 */
package com.dalbevel.kidslauncher.content;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Date;
import java.util.HashMap;

public class AppStat {
    /**
     * Null until the row has been inserted; save uses it to choose between update and insert.
     */
    public Long       id     = null;
    public Long       appId;
    public Long       day;
    public Long       duration;

    /**
     * Reads columns by fixed position, so the cursor must have been queried with PROJECTION, whose
     * order ColumnIndexes mirrors.
     */
    public AppStat(Cursor c) {
        this.id = c.getLong(ContentDescription.ColumnIndexes.ID);
        this.appId = c.getLong(ContentDescription.ColumnIndexes.APP_ID);
        this.day = c.getLong(ContentDescription.ColumnIndexes.DAY);
        this.duration = c.getLong(ContentDescription.ColumnIndexes.DURATION);
    }

    public AppStat(Long appId) {
        this.appId = appId;
        // Uses the same Util.truncToDay value of now that getTodays filters on, so once saved this
        // record shows up in today's query.
        this.day = Util.truncToDay(new Date());
        this.duration = 0l;
    }

    /**
     * Matches rows whose day equals today's truncated value exactly, so rows stored for other days
     * are left out. Rows are keyed by appId, and if two rows share an appId the later one in
     * cursor order replaces the earlier. The map is empty when nothing matches or no cursor comes
     * back.
     */
    public static HashMap<Long, AppStat> getTodays(Context context) {
        Long today = Util.truncToDay(new Date());

        Cursor c = null;
        HashMap<Long, AppStat> result = new HashMap<Long, AppStat>();
        try {
            c = context.getContentResolver().query(ContentDescription.CONTENT_URI, ContentDescription.PROJECTION,
                    ContentDescription.ColumnNames.DAY + "=?", new String[] { today.toString() }, null);
            if (c != null && c.moveToFirst()) {
                do {
                    AppStat item = new AppStat(c);
                    result.put(item.appId, item);
                    c.moveToNext();
                } while (!c.isAfterLast());
            }
        }
        finally {
            // Runs even when reading a row throws, so the cursor is released on every exit.
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return result;
    }

    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        // id is included even when it is null, as a null value.
        cv.put(ContentDescription.ColumnNames.ID, this.id);
        cv.put(ContentDescription.ColumnNames.APP_ID, this.appId);
        cv.put(ContentDescription.ColumnNames.DAY, this.day);
        cv.put(ContentDescription.ColumnNames.DURATION, this.duration);
        return cv;
    }

    /**
     * Returns at once while the write happens later on a minimum-priority thread, so for a new
     * record id is still null when save returns.
     */
    public void save(final Context context) {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                if (AppStat.this.id != null) {
                    int affectedRows = AppStat.this.update(context);
                    // No row matched the id, for example because the row was deleted, so the
                    // record is inserted again; id is not refreshed in this branch.
                    if (affectedRows == 0) {
                        AppStat.this.insert(context);
                    }
                }
                else {
                    // The new row's id is kept, so the next save updates this row.
                    AppStat.this.id = ContentUris.parseId(AppStat.this.insert(context));
                }

            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Matches on _id alone and returns the number of changed rows, or 0 without touching the
     * provider when id is null.
     */
    public int update(Context context) {
        if (this.id != null) {
            return context.getContentResolver().update(ContentDescription.CONTENT_URI, this.toContentValues(),
                    ContentDescription.ColumnNames.ID + "=?", new String[] { this.id.toString() });
        }
        return 0;
    }

    /**
     * Returns the new row's URI and leaves id unchanged, which is why save parses the id from it.
     */
    public Uri insert(Context context) {
        return context.getContentResolver().insert(ContentDescription.CONTENT_URI, this.toContentValues());
    }

    public static class ContentDescription {

        public static final String                    NAME                    = "appstat";
        public static final String                    PATH                    = NAME;
        public static final String                    CONTENT_TYPE_DIR        = "vnd.android.cursor.dir/vnd.net.playpads.browser."
                                                                                      + NAME;
        public static final String                    CONTENT_ITEM_TYPE       = "vnd.android.cursor.item/vnd.net.playpads.browser."
                                                                                      + NAME;
        public static Uri                             CONTENT_URI             = LauncherContentProvider.BASE_URI
                                                                                      .buildUpon().appendPath(PATH)
                                                                                      .build();
        /**
         * UNIQUE on _id with ON CONFLICT REPLACE means an insert whose _id already exists replaces
         * that row instead of failing.
         */
        public static final String                    DDL                     = "CREATE TABLE " + NAME + " ( "
                                                                                      + ColumnNames.ID + "  INTEGER PRIMARY KEY AUTOINCREMENT, "
                                                                                      + ColumnNames.APP_ID + " INTEGER NOT NULL, "
                                                                                      + ColumnNames.DAY + " INTEGER NOT NULL, "
                                                                                      + ColumnNames.DURATION + " INTEGER NOT NULL, "
                                                                                      + "UNIQUE (" + ColumnNames.ID + ") ON CONFLICT REPLACE) ";

        /**
         * These positions must follow the PROJECTION order, because the cursor constructor reads
         * by these numbers.
         */
        public class ColumnIndexes {
            public static final int  ID                   = 0;
            public static final int  APP_ID               = 1;
            public static final int  DAY                  = 2;
            public static final int  DURATION             = 3;
        }

        public class ColumnNames {
            public static final String ID = "_id";
            public static final String APP_ID        = "app_id";
            public static final String DAY           = "day";
            public static final String DURATION      = "duration";
        }

        public static final String   DEL                 = "DROP TABLE " + NAME;

        public static String         PROJECTION[]        = {
                                                             ColumnNames.ID,
                                                             ColumnNames.APP_ID,
                                                             ColumnNames.DAY,
                                                             ColumnNames.DURATION               };

        /**
         * A null id maps to the path segment 0.
         */
        public static Uri buildSingleItemContentUri(Long id) {
            return CONTENT_URI.buildUpon().appendPath((id == null ? "0" : id.toString())).build();
        }

    }
}
