/*
 * Keeps per-category time-limit records in a local table and moves them to and from Parse objects
 * for sync. A CategoryBlock adds a category name, a daily activity count and a day value to the
 * fields LimitedTimeContent handles, and can be built from a cursor, a Parcel, a Parse object or
 * just a name. Cursor reads go through the static indexes map, whose positions follow PROJECTION.
 * getDirtyObjects exports rows that are dirty or lack an objectId as JSON, saveUpdatedCategory
 * writes server results back, and resetAccount marks every row for export again.
 */
package com.dalbevel.kidslauncher.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.dexprotected.utils.NPException;
import com.parse.ParseACL;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryBlock extends LimitedTimeContent {

    /**
     * Key under which toParseObject attaches the device's own Parse object.
     */
    public static final String KEY_DEVICE_ID    = "deviceId";
    /**
     * Key that carries the local _id, both in the exported JSON and on the Parse objects that
     * saveUpdatedCategory hands back.
     */
    public static final String PARSE_ID_ALIAS   = "categoryId";

    public String              category;
    public Integer             todaysActivity;
    public Long                day;

    public boolean             isTimeOut        = false;

    /**
     * Maps each column name to its position in PROJECTION and is filled once by the static block
     * below; getIndexes hands this same map to the superclass.
     */
    private static HashMap<String, Integer> indexes = new HashMap<String, Integer>();

    /**
     * Parcel reads go through the Parcel constructor, which must read the fields in the same order
     * writeToParcel writes them.
     */
    public static final Parcelable.Creator<CategoryBlock> CREATOR        = new Parcelable.Creator<CategoryBlock>() {
                                                                             public CategoryBlock createFromParcel(Parcel in) {
                                                                                 return new CategoryBlock(in);
                                                                             }
                                                                             public CategoryBlock[] newArray(int size) {
                                                                                 return new CategoryBlock[size];
                                                                             }
                                                                         };

    /**
     * The superclass constructor reads its own columns first, then the three category columns are
     * looked up by position, so the cursor must have been queried with PROJECTION.
     */
    public CategoryBlock(Cursor c) {
        super(c);

        this.category = c.getString(indexes.get(ContentDescription.ColumnNames.CATEGORY));
        this.todaysActivity = c.getInt(indexes.get(ContentDescription.ColumnNames.TODAYS_ACTIVITY));
        this.day = c.getLong(indexes.get(ContentDescription.ColumnNames.DAY));
    }

    /**
     * Reads category, todaysActivity and day after the superclass fields, matching the order in
     * writeToParcel.
     */
    public CategoryBlock(Parcel in) {
        super(in);

        category = in.readString();
        todaysActivity = in.readInt();
        day = in.readLong();
    }

    /**
     * Reads the three category fields using the column names as Parse keys, the same keys
     * toParseObject writes.
     */
    public CategoryBlock(ParseObject obj) {
        super(obj);

        this.category = obj.getString(ContentDescription.ColumnNames.CATEGORY);
        this.todaysActivity = obj.getInt(ContentDescription.ColumnNames.TODAYS_ACTIVITY);
        this.day = obj.getLong(ContentDescription.ColumnNames.DAY);
    }

    /**
     * Starts today's count at zero for a category that has no stored row yet.
     */
    public CategoryBlock(String category) {
        this.category = category;
        this.todaysActivity = 0;
        this.day = Util.truncToDay(new Date());
    }

    /**
     * Returns the first row whose category_id equals categoryName, or null when none matches. The
     * inner get closes the cursor itself, so the isClosed check here skips a second close.
     */
    public static CategoryBlock get(Context context, String categoryName) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(ContentDescription.CONTENT_URI, ContentDescription.PROJECTION,
                    ContentDescription.ColumnNames.CATEGORY + "=?",
                    new String[] { categoryName }, null);
            return get(c);
        }
        finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Only the first row is turned into a record and any further rows are ignored; the cursor is
     * closed in every case.
     */
    private static CategoryBlock get(Cursor c) {
        CategoryBlock result = null;
        try {
            if (c != null && c.moveToFirst()) {
                result = new CategoryBlock(c);
            }
        }
        finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return result;
    }

    public String getCategory() {
        return this.category;
    }

    /**
     * Keyed by category name, so when two rows share a name the later one in cursor order wins;
     * getListAll keeps every row instead.
     */
    public static HashMap<String, CategoryBlock> getAll(Context context) {
        Cursor c = null;
        HashMap<String, CategoryBlock> result = new HashMap<String, CategoryBlock>();
        try {
            c = context.getContentResolver().query(ContentDescription.CONTENT_URI, ContentDescription.PROJECTION, null,
                    null, null);
            if (c != null && c.moveToFirst()) {
                do {
                    CategoryBlock item = new CategoryBlock(c);
                    result.put(item.category, item);
                    c.moveToNext();
                } while (!c.isAfterLast());
            }
        }
        finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Keeps every row in cursor order, duplicates included.
     */
    public static ArrayList<CategoryBlock> getListAll(Context context) {
        Cursor c = null;
        ArrayList<CategoryBlock> categories = new ArrayList<CategoryBlock>();
        try {
            c = context.getContentResolver().query(ContentDescription.CONTENT_URI, ContentDescription.PROJECTION, null,
                    null, null);
            if (c != null && c.moveToFirst()) {
                do {
                    CategoryBlock item = new CategoryBlock(c);

                    categories.add(item);
                    c.moveToNext();
                } while (!c.isAfterLast());
            }
        }
        finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return categories;
    }

    /**
     * Queries through the sync-adapter URI for rows that are dirty or were never given an
     * objectId. Each row becomes the superclass JSON plus categoryId set to the local _id and the
     * three category fields. Returns an empty array when nothing matches but null when any step
     * throws, so callers can tell a failure apart from having nothing to send.
     */
    public static JSONArray getDirtyObjects(Context context) {
        Cursor cursor = null;
        JSONArray result = new JSONArray();
        try {
            cursor = context.getContentResolver().query(ContentDescription.SYNC_ADAPTER_CONTENT_URI,
                    ContentDescription.PROJECTION,
                    ContentDescription.ColumnNames.IS_DIRTY + "=1 OR objectId is null", null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    JSONObject item = LimitedTimeContent.cursorToJSON(cursor, CategoryBlock.indexes);
                    item.put(PARSE_ID_ALIAS, cursor.getLong(CategoryBlock.indexes.get("_id")));
                    item.put(ContentDescription.ColumnNames.CATEGORY, cursor.getString(CategoryBlock.indexes.get(ContentDescription.ColumnNames.CATEGORY)));
                    item.put(ContentDescription.ColumnNames.TODAYS_ACTIVITY, cursor.getInt(CategoryBlock.indexes.get(ContentDescription.ColumnNames.TODAYS_ACTIVITY)));
                    item.put(ContentDescription.ColumnNames.DAY, cursor.getLong(CategoryBlock.indexes.get(ContentDescription.ColumnNames.DAY)));

                    result.put(item);
                    cursor.moveToNext();
                } while (!cursor.isAfterLast());
            }
        }
        catch (Exception e) {
            result = null;
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Merges one server object into the local table and, on success, adds it to parseObjects with
     * is_dirty false. A positive id means the row exists locally, so only the superclass fields
     * and category are written, leaving the local todays_activity and day as they are. Otherwise
     * the full record is inserted, the new row is read back through the returned URI, and its _id
     * is stored on the Parse object under categoryId. An object is not added when the update
     * changes no rows or the inserted row can't be read back.
     */
    public static void saveUpdatedCategory(Context context, ParseObject parseObject, ArrayList<ParseObject> parseObjects) {

        CategoryBlock cb = new CategoryBlock(parseObject);
        // Stored as clean, since its values came from the server.
        cb.isDirty = false;

        if (cb.id != null && cb.id.longValue() > 0) {
            int affectedRows = context.getContentResolver().update(ContentDescription.CONTENT_URI, cb.toContentValuesExceptActivity(),
                    "_id=?", new String[] { cb.id.toString() });
            if (affectedRows > 0) {
                parseObject.put(ContentDescription.ColumnNames.IS_DIRTY, false);
                parseObjects.add(parseObject);
            }

        }
        else {
            Uri uri = context.getContentResolver().insert(ContentDescription.CONTENT_URI, cb.toContentValues());
            // insert gives a URI rather than the id, so the row at that URI is queried to read _id
            // by position.
            Cursor cursor_id = context.getContentResolver().query(uri,
                    ContentDescription.PROJECTION,
                null, null, null);

            if (cursor_id.moveToFirst()) {
                Long id = cursor_id.getLong(CategoryBlock.indexes.get("_id"));
                parseObject.put(PARSE_ID_ALIAS, id);
                parseObject.put(ContentDescription.ColumnNames.IS_DIRTY, false);
                parseObjects.add(parseObject);
            }
            cursor_id.close();
        }
    }

    /**
     * Moves day to today's truncated value and sets the count back to zero; nothing is stored
     * until update or insert runs.
     */
    public void addNewDay() {
        this.day = Util.truncToDay(new Date());
        todaysActivity = 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes after the superclass fields, in the order the Parcel constructor reads them.
     * todaysActivity and day are unboxed here, so both must be non-null.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);

        parcel.writeString(category);
        parcel.writeInt(todaysActivity);
        parcel.writeLong(day);
    }

    /**
     * Same as toContentValues(false).
     */
    public ContentValues toContentValues() {
        return this.toContentValues(false);
    }

    /**
     * Passes updateObjectId on to the superclass and adds the three category columns to its
     * values.
     */
    @Override
    public ContentValues toContentValues(boolean updateObjectId) {
        ContentValues cv = super.toContentValues(updateObjectId);

        cv.put(ContentDescription.ColumnNames.CATEGORY, category);
        cv.put(ContentDescription.ColumnNames.TODAYS_ACTIVITY, todaysActivity);
        cv.put(ContentDescription.ColumnNames.DAY, day);

        return cv;
    }

    /**
     * Holds only the superclass columns plus category, leaving out todays_activity and day, so a
     * server update can't overwrite the local count.
     */
    public ContentValues toContentValuesExceptActivity() {
        ContentValues cv = super.toContentValues(false);

        cv.put(ContentDescription.ColumnNames.CATEGORY, category);

        return cv;
    }

    @Override
    public String getParseIdAlias() {
        return PARSE_ID_ALIAS;
    }

    @Override
    public HashMap<String, Integer> getIndexes() {
        return indexes;
    }

    @Override
    public String getObjectName() {
        return "CategoryBlock_2";
    }

    /**
     * Fills the Parse object passed in with the three category fields and with the device's own
     * Parse object, which is built with a null ACL.
     */
    @Override
    protected ParseObject toParseObject(Context context, ParseObject result) throws NPException {
        result.put(ContentDescription.ColumnNames.CATEGORY, category + "");
        result.put(ContentDescription.ColumnNames.TODAYS_ACTIVITY, todaysActivity);
        result.put(ContentDescription.ColumnNames.DAY, day);

        result.put(KEY_DEVICE_ID, DeviceState.getInstance(context).toParseObject(context, (ParseACL) null));

        return result;
    }

    /**
     * Does nothing and returns 0 when id is null. Otherwise it sets the dirty flag, stamps
     * updatedAt and localUpdatedAt with the same millisecond and writes every column, matched on
     * _id. The values are always built with updateObjectId false.
     */
    @Override
    public int update(Context context, boolean isDirty, boolean updateObjectId) {
        int res = 0;
        if (this.id != null) {
            this.isDirty = isDirty;
            Date now = new Date();
            this.updatedAt = now.getTime();
            this.localUpdatedAt = now.getTime();

            res = context.getContentResolver().update(ContentDescription.CONTENT_URI, this.toContentValues(),
                    "_id=?", new String[] { Long.toString(this.id) });
        }
        return res;
    }

    /**
     * Stamps createdAt, updatedAt and localUpdatedAt with one shared time before inserting; the
     * caller reads the new row's id from the returned URI.
     */
    @Override
    public Uri insert(Context context, boolean isDirty, boolean updateObjectId) {
        this.isDirty = isDirty;
        Date now = new Date();
        this.createdAt = now.getTime();
        this.updatedAt = now.getTime();
        this.localUpdatedAt = now.getTime();

        return context.getContentResolver().insert(ContentDescription.CONTENT_URI, this.toContentValues());
    }

    /**
     * Sets is_dirty and clears objectId on every row, so the next getDirtyObjects call selects the
     * whole table again.
     */
    public static void resetAccount(Context context) {
        ContentValues cv = new ContentValues();
        cv.put(ContentDescription.ColumnNames.IS_DIRTY, true);
        cv.putNull("objectId");
        context.getContentResolver().update(ContentDescription.CONTENT_URI, cv, null, null);
    }

    /**
     * Falls back to the lock_text_content string resource when no custom text is set.
     */
    @Override
    public String getUdBlockText(Context context) {
        String res = udBlockText;
        if (res == null) {
            res = context.getString(R.string.lock_text_content);
        }
        return res;
    }

    /**
     * Integer division turns todaysActivity into whole units of 60 and drops the rest, so 150
     * becomes 2 and 59 becomes 0. The weekend flag comes from DeviceState.
     */
    public long getTimeInMinutesTillBlock(Context context) {
        return super.getTimeInMinutesTillBlock(DeviceState.getInstance(context).isWeekend(),
                this.todaysActivity / 60);
    }

    /**
     * Includes only the category id and the four weekday and weekend allowed and can-run flags. If
     * a put fails, the trace is printed and the JSON built so far is returned.
     */
    @Override
    public String toString() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("category_id", category);
            obj.put("is_weekday_allowed", isWeekdayAllowed);
            obj.put("is_weekend_allowed", isWeekendAllowed);
            obj.put("weekday_can_run", isWeekdayCanRun);
            obj.put("weekend_can_run", isWeekendCanRun);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    public static class ContentDescription {

        public static final String                    NAME                    = "category_block";
        public static final String                    PATH                    = NAME;
        public static final String                    CONTENT_TYPE_DIR        = "vnd.android.cursor.dir/vnd.net.playpads.browser."
                                                                                      + NAME;
        public static final String                    CONTENT_ITEM_TYPE       = "vnd.android.cursor.item/vnd.net.playpads.browser."
                                                                                      + NAME;
        public static Uri                             CONTENT_URI             = LauncherContentProvider.BASE_URI
                                                                              .buildUpon().appendPath(PATH)
                                                                              .build();
        /**
         * Same path as CONTENT_URI with caller_is_syncadapter=true added as a query parameter;
         * getDirtyObjects reads through it.
         */
        public static Uri SYNC_ADAPTER_CONTENT_URI = LauncherContentProvider.BASE_URI.buildUpon().appendPath(PATH).appendQueryParameter("caller_is_syncadapter", "true").build();

        public static final String                    DDL                     = getDDL(NAME);

        /**
         * Builds the schema for any table name. UNIQUE on objectId with ON CONFLICT REPLACE makes
         * an insert with an existing objectId replace that row. Rows with a null objectId never
         * clash, because SQLite treats nulls as distinct in a UNIQUE constraint. The column order
         * matches PROJECTION and the indexes map.
         */
        public static String getDDL(String name) {
            return "CREATE TABLE " + name + " ( "
                    + "_id INTEGER PRIMARY KEY ASC, "
                    + "objectId TEXT, "
                    + ColumnNames.CATEGORY + " TEXT, "
                    + ColumnNames.IS_DIRTY + " INTEGER NOT NULL, "
                    + "is_deleted INTEGER NOT NULL, "
                    + "createdAt INTEGER, "
                    + "updatedAt INTEGER, "
                    + "localUpdatedAt INTEGER, "

                    + "is_blocked INTEGER NOT NULL, "
                    + "ud_block_text TEXT, "
                    + ColumnNames.TODAYS_ACTIVITY + " INTEGER, "
                    + ColumnNames.DAY + " INTEGER, "

                    + "is_weekday_allowed INTEGER, "
                    + "weekday_allowed_time INTEGER, "
                    + "weekday_time_from INTEGER, "
                    + "weekday_time_to INTEGER, "
                    + "weekday_can_run INTEGER, "

                    + "is_weekend_allowed INTEGER, "
                    + "weekend_allowed_time INTEGER, "
                    + "weekend_time_from INTEGER, "
                    + "weekend_time_to INTEGER, "
                    + "weekend_can_run INTEGER, "

                    + "UNIQUE (objectId) ON CONFLICT REPLACE)";
        }

        /**
         * Holds only the columns this class refers to by constant; the others are written as
         * string literals.
         */
        public class ColumnNames {
            public static final String CATEGORY = "category_id";
            public static final String TODAYS_ACTIVITY = "todays_activity";
            public static final String DAY = "day";
            public static final String IS_DIRTY = "is_dirty";
        }

        public static final String   DEL                 = "DROP TABLE " + NAME;

        /**
         * The order here fixes the positions in the indexes map, so adding or moving a column
         * means changing both.
         */
        public static String         PROJECTION[]        = {     "_id",
                                                                 "objectId",
                                                                 ColumnNames.CATEGORY,
                                                                 ColumnNames.IS_DIRTY,
                                                                 "is_deleted",
                                                                 "createdAt",
                                                                 "updatedAt",
                                                                 "localUpdatedAt",

                                                                 "is_blocked",
                                                                 "ud_block_text",
                                                                 ColumnNames.TODAYS_ACTIVITY,
                                                                 ColumnNames.DAY,

                                                                 "is_weekday_allowed",
                                                                 "weekday_allowed_time",
                                                                 "weekday_time_from",
                                                                 "weekday_time_to",
                                                                 "weekday_can_run",

                                                                 "is_weekend_allowed",
                                                                 "weekend_allowed_time",
                                                                 "weekend_time_from",
                                                                 "weekend_time_to",
                                                                 "weekend_can_run"             };

        /**
         * A null id maps to the path segment 0.
         */
        public static Uri buildSingleItemContentUri(Long id) {
            return CONTENT_URI.buildUpon().appendPath((id == null ? "0" : id.toString())).build();
        }

    }

    static {
        // Each number is the column's place in PROJECTION, counting from 0; day is the twelfth
        // entry, so it gets 11.
        indexes.put("_id", 0);
        indexes.put("objectId", 1);
        indexes.put(ContentDescription.ColumnNames.CATEGORY, 2);
        indexes.put(ContentDescription.ColumnNames.IS_DIRTY, 3);
        indexes.put("is_deleted", 4);
        indexes.put("createdAt", 5);
        indexes.put("updatedAt", 6);
        indexes.put("localUpdatedAt", 7);

        indexes.put("is_blocked", 8);
        indexes.put("ud_block_text", 9);
        indexes.put(ContentDescription.ColumnNames.TODAYS_ACTIVITY, 10);
        indexes.put(ContentDescription.ColumnNames.DAY, 11);

        indexes.put("is_weekday_allowed", 12);
        indexes.put("weekday_allowed_time", 13);
        indexes.put("weekday_time_from", 14);
        indexes.put("weekday_time_to", 15);
        indexes.put("weekday_can_run", 16);

        indexes.put("is_weekend_allowed", 17);
        indexes.put("weekend_allowed_time", 18);
        indexes.put("weekend_time_from", 19);
        indexes.put("weekend_time_to", 20);
        indexes.put("weekend_can_run", 21);
    }

    /**
     * Reads a second category table at the path category_blockold, which has its own columns.
     */
    public static class OldCategory {

        public static final String                    PATH       = "category_blockold";
        public static final String                    CONTENT_TYPE_DIR        = "vnd.android.cursor.dir/vnd.net.playpads.browser."
                                                                                      + PATH;

        public static Uri                             CONTENT_URI             = LauncherContentProvider.BASE_URI
                                                                                      .buildUpon().appendPath(PATH)
                                                                                      .build();

        public int udDuration;
        public int duration;
        public String category;
        public int timeLimitType;

        /**
         * Looks each column up by name, so it does not depend on the order of its PROJECTION.
         */
        public OldCategory(Cursor c) {
            udDuration = c.getInt(c.getColumnIndex("ud_duration"));
            duration = c.getInt(c.getColumnIndex("duration"));
            category = c.getString(c.getColumnIndex("category_id"));
            timeLimitType = c.getInt(c.getColumnIndex("time_limit_type"));
        }

        public static String         PROJECTION[] = {     "category_id",
                                                             "duration",
                                                             "ud_duration",
                                                             "time_limit_type"
        };

        /**
         * Keyed by category name, so a later row with the same name replaces an earlier one; the
         * map is empty when nothing is found.
         */
        public static HashMap<String, OldCategory> getAll(Context context) {
            Cursor c = null;
            HashMap<String, OldCategory> result = new HashMap<String, OldCategory>();
            try {
                c = context.getContentResolver().query(CONTENT_URI, PROJECTION, null, null, null);
                if (c != null && c.moveToFirst()) {
                    do {
                        OldCategory item = new OldCategory(c);
                        result.put(item.category, item);
                        c.moveToNext();
                    } while (!c.isAfterLast());
                }
            }
            finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
            return result;
        }
    }
}
