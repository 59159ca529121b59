package com.dalbevel.kidslauncher.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.dalbevel.kidslauncher.dexprotected.utils.NPException;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.parse.ParseACL;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class App extends LimitedTimeContent {

    public static final String CATEGORY_ALL = "all_category";
    /**
     * Sent to the server in place of a null category, and turned back into null when a server
     * object is saved locally.
     */
    public static final String CATEGORY_UNAVAILABLE = "unavailable_category";
    public static final String CATEGORY_EDUCATION = "education_category";
    public static final String CATEGORY_GROWTH = "growth_category";
    public static final String CATEGORY_GAMES = "games_category";

    public static final String PARSE_ID_ALIAS = "appId";
    public static final String KEY_DEVICE_ID = "deviceId";

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public App createFromParcel(Parcel p) {
            return new App(p);
        }

        @Override
        public App[] newArray(int size) {
            return new App[size];
        }
    };
    /**
     * Column positions for cursors built with ContentDescription.PROJECTION. They must match that
     * array's order: App(Cursor) reads by fixed position, so a query with any other projection
     * would read the wrong columns.
     */
    private static HashMap<String, Integer> indexes = new HashMap<String, Integer>();

    static {
        indexes.put("_id", 0);
        indexes.put("objectId", 1);
        indexes.put(ContentDescription.ColumnNames.PACKAGE_NAME, 2);
        indexes.put(ContentDescription.ColumnNames.ACTIVITY_NAME, 3);
        indexes.put(ContentDescription.ColumnNames.CATEGORY, 4);
        indexes.put("is_dirty", 5);
        indexes.put("is_deleted", 6);
        indexes.put("createdAt", 7);
        indexes.put("updatedAt", 8);
        indexes.put("localUpdatedAt", 9);
        indexes.put("is_blocked", 10);
        indexes.put("ud_block_text", 11);
        indexes.put(ContentDescription.ColumnNames.IS_PHONE, 12);
        indexes.put(ContentDescription.ColumnNames.UNIQUE_KEY, 13);
        indexes.put(ContentDescription.ColumnNames.APP_NAME, 14);
        indexes.put(ContentDescription.ColumnNames.IS_CHECKED_ICON, 15);
        indexes.put("is_weekday_allowed", 16);
        indexes.put("weekday_allowed_time", 17);
        indexes.put("weekday_time_from", 18);
        indexes.put("weekday_time_to", 19);
        indexes.put("weekday_can_run", 20);
        indexes.put("is_weekend_allowed", 21);
        indexes.put("weekend_allowed_time", 22);
        indexes.put("weekend_time_from", 23);
        indexes.put("weekend_time_to", 24);
        indexes.put("weekend_can_run", 25);
    }

    public String packageName;
    public String activityName;
    public String category;
    public Boolean isPhone;
    public String uniqueKey;
    public String appName;
    private boolean checkedIcon;
    public boolean isTimeOut = false;
    public boolean isNotifyShown = false;

    public App(Cursor cursor) {
        super(cursor);
        packageName = cursor.getString(indexes.get(ContentDescription.ColumnNames.PACKAGE_NAME));
        activityName = cursor.getString(indexes.get(ContentDescription.ColumnNames.ACTIVITY_NAME));
        category = cursor.getString(indexes.get(ContentDescription.ColumnNames.CATEGORY));
        isPhone = cursor.getInt(indexes.get(ContentDescription.ColumnNames.IS_PHONE)) == 1;
        uniqueKey = cursor.getString(indexes.get(ContentDescription.ColumnNames.UNIQUE_KEY));
        appName = cursor.getString(indexes.get(ContentDescription.ColumnNames.APP_NAME));
        checkedIcon = cursor.getInt(indexes.get(ContentDescription.ColumnNames.IS_CHECKED_ICON)) == 1;
    }

    public App(String aPackageName, String aActivityName, String aCategory, boolean aIsPhone, String aName) {
        packageName = aPackageName;
        activityName = aActivityName;
        category = aCategory;
        isPhone = aIsPhone;
        // The key joins the two names with no separator. For example, "a.b" + "a.b.Main" gives
        // "a.ba.b.Main". OldApp builds its key the same way, so old and new rows match.
        uniqueKey = aPackageName + aActivityName;
        appName = aName;
        checkedIcon = false;
    }

    public App(ParseObject object) {
        super(object);
        packageName = object.getString(ContentDescription.ColumnNames.PACKAGE_NAME);
        activityName = object.getString(ContentDescription.ColumnNames.ACTIVITY_NAME);
        category = object.getString(ContentDescription.ColumnNames.CATEGORY);
        isPhone = object.getBoolean(ContentDescription.ColumnNames.IS_PHONE);
        uniqueKey = object.getString(ContentDescription.ColumnNames.UNIQUE_KEY);
        appName = object.getString(ContentDescription.ColumnNames.APP_NAME);
        checkedIcon = object.getBoolean(ContentDescription.ColumnNames.IS_CHECKED_ICON);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, after the superclass fields.
     */
    public App(Parcel p) {
        super(p);
        packageName = p.readString();
        activityName = p.readString();
        category = p.readString();
        isPhone = p.readInt() == 1;
        uniqueKey = p.readString();
        appName = p.readString();
        checkedIcon = p.readInt() == 1;
    }

    /**
     * Marks every row dirty and drops its objectId, so getDirtyObjects picks up all of them on the
     * next upload.
     */
    public static void resetAccount(Context context) {
        ContentValues values = new ContentValues();
        values.put("is_dirty", true);
        values.putNull("objectId");
        context.getContentResolver().update(App.ContentDescription.CONTENT_URI, values, null, null);
    }

    /**
     * Resets limits on every row to the defaults of LimitedTimeContent.
     */
    public static void clearData(Context context) {
        ContentValues values = new ContentValues();
        values.putNull("objectId");
        values.putNull(ContentDescription.ColumnNames.CATEGORY);
        values.put("is_blocked", false);
        values.put("is_dirty", true);
        values.putNull("ud_block_text");

        values.put("is_weekday_allowed", 0);
        values.put("weekday_allowed_time", WEEKDAY_ALLOWED_TIME);
        values.put("weekday_time_from", WEEKDAY_TIME_FROM);
        values.put("weekday_time_to", WEEKDAY_TIME_TO);
        values.put("weekday_can_run", 0);

        values.put("is_weekend_allowed", 0);
        values.put("weekend_allowed_time", WEEKEND_ALLOWED_TIME);
        values.put("weekend_time_from", WEEKEND_TIME_FROM);
        values.put("weekend_time_to", WEEKEND_TIME_TO);
        values.put("weekend_can_run", 0);

        // Epoch milliseconds of the reset.
        values.put("localUpdatedAt", new Date().getTime());

        context.getContentResolver().update(App.ContentDescription.CONTENT_URI, values, null, null);
    }

    /**
     * An empty list makes no provider call.
     */
    public static void bulkInsert(Context context, ArrayList<App> apps) {
        if (apps.size() > 0) {
            ContentValues[] values = new ContentValues[apps.size()];
            int i = 0;
            for (App app : apps) {
                values[i++] = app.toContentValues();
            }
            context.getContentResolver().bulkInsert(ContentDescription.CONTENT_URI, values);
        }
    }

    /**
     * Looks up by unique_key, not by _id. The Long overload goes by _id.
     */
    public static App get(Context context, String id) {
        Cursor cursor = context.getContentResolver().query(App.ContentDescription.CONTENT_URI, App.ContentDescription.PROJECTION,
                ContentDescription.ColumnNames.UNIQUE_KEY + "=?", new String[]{id}, null);
        return get(cursor);
    }

    /**
     * One package can expose several activities, so this returns every matching row.
     */
    public static List<App> getByPackageName(Context context, String packageName) {
        Cursor cursor = context.getContentResolver().query(App.ContentDescription.CONTENT_URI, App.ContentDescription.PROJECTION,
                ContentDescription.ColumnNames.PACKAGE_NAME + "=?", new String[]{packageName}, null);
        List<App> result = new ArrayList<App>();
        if (cursor.moveToFirst()) {
            do {
                result.add(new App(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }


    /**
     * Returns null when no row has this key.
     */
    public static App getByUniqueKey(Context context, String uniqueKey) {
        Cursor cursor = context.getContentResolver().query(App.ContentDescription.CONTENT_URI, App.ContentDescription.PROJECTION,
                ContentDescription.ColumnNames.UNIQUE_KEY + "=?", new String[]{uniqueKey}, null);
        App appFromCursor = null;
        if (cursor.moveToFirst()) {
            appFromCursor = new App(cursor);
        }
        cursor.close();
        return appFromCursor;
    }

    /**
     * Rows whose icon hasn't been checked yet, leaving out this launcher's own package and phone
     * entries.
     */
    public static List<App> getByUncheckedIcon(Context context) {
        Cursor cursor = context.getContentResolver().query(App.ContentDescription.CONTENT_URI, App.ContentDescription.PROJECTION,
                ContentDescription.ColumnNames.IS_CHECKED_ICON + "=0" + " AND package_name!='" + context.getPackageName() + "'  AND is_phone=0", null, null);
        List<App> result = new ArrayList<App>();
        if (cursor.moveToFirst()) {
            do {
                result.add(new App(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    /**
     * Keeps the row's current dirty flag, so only is_checked_icon and the timestamps change.
     */
    public static int markIconAsChecked(Context context, String name) {
        App app = getByUniqueKey(context, name);
        // A removed app has no row left to mark.
        if (app == null) {
            return 0;
        }
        app.checkedIcon = true;

        return app.update(context, app.isDirty, true);
    }


    public static App get(Context context, Long id) {
        Cursor cursor = context.getContentResolver().query(App.ContentDescription.buildSingleItemContentUri(id), App.ContentDescription.PROJECTION,
                null, null, null);
        return get(cursor);
    }

    /**
     * Returns null for a null or empty cursor, and always closes the cursor.
     */
    private static App get(Cursor cursor) {
        App app = null;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                app = new App(cursor);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return app;
    }

    /**
     * Keyed by uniqueKey. If keys repeat, the last row read wins.
     */
    public static HashMap<String, App> getAll(Context context) {
        HashMap<String, App> result = new HashMap<String, App>();

        Cursor cursor = context.getContentResolver().query(App.ContentDescription.CONTENT_URI, App.ContentDescription.PROJECTION,
                null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    App app = new App(cursor);
                    result.put(app.uniqueKey, app);
                    cursor.moveToNext();
                } while (!cursor.isAfterLast());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Collects rows to upload: dirty rows or rows with no objectId, leaving out this launcher's
     * own package and phone entries. Returns null if anything throws, and an empty array when no
     * row matches.
     */
    public static JSONArray getDirtyObjects(Context context) {
        JSONArray result = null;
        JSONArray array = new JSONArray();

        Cursor cursor = context.getContentResolver().query(App.ContentDescription.SYNC_ADAPTER_CONTENT_URI, App.ContentDescription.PROJECTION,
                "(is_dirty=1 OR objectId is null) AND " + ContentDescription.ColumnNames.PACKAGE_NAME + "!='" + context.getPackageName() + "'  AND is_phone=0", null, null);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                int i = 0;
                // at most 25 objects per call
                do {
                    JSONObject jso = cursorToJSON(cursor, indexes);
                    String categoryId = cursor.getString(App.indexes.get(ContentDescription.ColumnNames.CATEGORY));
                    // The local _id is sent as appId so the server copy can be linked back to this
                    // row.
                    jso.put(PARSE_ID_ALIAS, cursor.getLong(App.indexes.get("_id")));
                    jso.put(ContentDescription.ColumnNames.PACKAGE_NAME, cursor.getString(App.indexes.get(ContentDescription.ColumnNames.PACKAGE_NAME)));
                    jso.put(ContentDescription.ColumnNames.ACTIVITY_NAME, cursor.getString(App.indexes.get(ContentDescription.ColumnNames.ACTIVITY_NAME)));
                    // A missing category, or the literal text "null", is sent as
                    // CATEGORY_UNAVAILABLE.
                    jso.put(ContentDescription.ColumnNames.CATEGORY, (categoryId == null || categoryId.equals("null")) ? CATEGORY_UNAVAILABLE : categoryId);
                    jso.put(ContentDescription.ColumnNames.IS_PHONE, cursor.getInt(App.indexes.get(ContentDescription.ColumnNames.IS_PHONE)) == 1);
                    jso.put(ContentDescription.ColumnNames.UNIQUE_KEY, cursor.getString(App.indexes.get(ContentDescription.ColumnNames.UNIQUE_KEY)));
                    jso.put(ContentDescription.ColumnNames.APP_NAME, cursor.getString(App.indexes.get(ContentDescription.ColumnNames.APP_NAME)));
                    array.put(jso);
                    cursor.moveToNext();
                    i++;
                } while (!cursor.isAfterLast() && i < 25);
            }
            result = array;
        } catch (Exception e) {

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Keyed by packageName, so a package with several activities keeps only the last row read.
     */
    public static HashMap<String, App> getPackages(Context context) {
        HashMap<String, App> result = new HashMap<String, App>();

        Cursor cursor = context.getContentResolver().query(App.ContentDescription.CONTENT_URI, App.ContentDescription.PROJECTION,
                null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    App app = new App(cursor);
                    result.put(app.packageName, app);
                    cursor.moveToNext();
                } while (!cursor.isAfterLast());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Stores a server object locally as a clean row. For an existing _id the row is updated.
     * Otherwise it is inserted and the new _id is read back. Only when a row was really written is
     * the object, with is_dirty false (and appId after an insert), added to arrayToSyncWithServer.
     */
    public static void saveUpdatedApp(Context context, ParseObject remoteApp, ArrayList<ParseObject> arrayToSyncWithServer) {
        App readyApp = new App(remoteApp);

        readyApp.isDirty = false;
        // Reverses toParseObject, which sends a null category as CATEGORY_UNAVAILABLE.
        if (readyApp.category != null && readyApp.category.equals(App.CATEGORY_UNAVAILABLE)) {
            readyApp.category = null;
        }

        //If we updating item, it should have correct id and be exist
        readyApp.removeIconFromCache();
        if (readyApp.id != null && readyApp.id > 0) {

            int affectedRows = context.getContentResolver().update(App.ContentDescription.CONTENT_URI, readyApp.toContentValues(),
                    "_id=?", new String[]{readyApp.id.toString()});

            if (affectedRows > 0) {
                remoteApp.put("is_dirty", false);
                arrayToSyncWithServer.add(remoteApp);
            }

        } else {
            // With ON CONFLICT REPLACE, a matching unique_key or objectId replaces the old row, so
            // the _id read back below can be new.
            Uri affectedUri = context.getContentResolver().insert(App.ContentDescription.CONTENT_URI, readyApp.toContentValues());

            Cursor appCursor = context.getContentResolver().query(affectedUri, App.ContentDescription.PROJECTION, null, null, null);

            if (appCursor.moveToFirst()) {
                Long id = appCursor.getLong(App.indexes.get("_id"));
                remoteApp.put(PARSE_ID_ALIAS, id);
                remoteApp.put("is_dirty", false);
                arrayToSyncWithServer.add(remoteApp);
            }
            appCursor.close();
        }
    }

    @Override
    public String getParseIdAlias() {
        return PARSE_ID_ALIAS;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order must match App(Parcel).
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeString(packageName);
        parcel.writeString(activityName);
        parcel.writeString(category);
        parcel.writeInt(isPhone ? 1 : 0);
        parcel.writeString(uniqueKey);
        parcel.writeString(appName);
        parcel.writeInt(checkedIcon ? 1 : 0);
    }

    public ContentValues toContentValues() {
        return toContentValues(false);
    }

    @Override
    public ContentValues toContentValues(boolean updateObjectId) {
        ContentValues values = super.toContentValues(updateObjectId);

        values.put(ContentDescription.ColumnNames.PACKAGE_NAME, packageName);
        values.put(ContentDescription.ColumnNames.ACTIVITY_NAME, activityName);
        values.put(ContentDescription.ColumnNames.CATEGORY, category);
        values.put(ContentDescription.ColumnNames.IS_PHONE, isPhone ? 1 : 0);
        values.put(ContentDescription.ColumnNames.UNIQUE_KEY, uniqueKey);
        values.put(ContentDescription.ColumnNames.APP_NAME, appName);
        values.put(ContentDescription.ColumnNames.IS_CHECKED_ICON, checkedIcon ? 1 : 0);

        return values;
    }

    @Override
    public HashMap<String, Integer> getIndexes() {
        return indexes;
    }

    @Override
    public String getObjectName() {
        return "App_2";
    }

    @Override
    protected ParseObject toParseObject(Context context, ParseObject parseObject) throws NPException {
        parseObject.put(ContentDescription.ColumnNames.PACKAGE_NAME, packageName);
        parseObject.put(ContentDescription.ColumnNames.ACTIVITY_NAME, activityName);
        // Null goes out as CATEGORY_UNAVAILABLE so the server never holds a null category.
        parseObject.put(ContentDescription.ColumnNames.CATEGORY, category == null ? CATEGORY_UNAVAILABLE : "" + category);
        parseObject.put(ContentDescription.ColumnNames.IS_PHONE, isPhone);
        parseObject.put(ContentDescription.ColumnNames.UNIQUE_KEY, uniqueKey);
        // With a null name, whatever name the object already holds stays as it is.
        if (appName != null) {
            parseObject.put(ContentDescription.ColumnNames.APP_NAME, appName);
        }
        parseObject.put(ContentDescription.ColumnNames.IS_CHECKED_ICON, checkedIcon);
        parseObject.put(KEY_DEVICE_ID, DeviceState.getInstance(context).toParseObject(context, (ParseACL) null));

        return parseObject;
    }

    @Override
    public int update(Context context, boolean isDirty, boolean updateObjectId) {
        int result = 0;
        if (id != null) {
            this.isDirty = isDirty;
            Date date = new Date();
            updatedAt = date.getTime();
            localUpdatedAt = date.getTime();
            result = context.getContentResolver().update(ContentDescription.CONTENT_URI, toContentValues(),
                    "_id=?", new String[]{id.toString()});
        }

        return result;
    }

    @Override
    public Uri insert(Context context, boolean isDirty, boolean updateObjectId) {
        this.isDirty = isDirty;
        Date date = new Date();
        createdAt = date.getTime();
        updatedAt = date.getTime();
        localUpdatedAt = date.getTime();

        return context.getContentResolver().insert(App.ContentDescription.CONTENT_URI, toContentValues());
    }

    /**
     * Replaces '$' in nested class names with '.'. For example, "p.A$B" becomes "p.A.B".
     */
    public String getCanonicalUniqueId() {
        return uniqueKey.replace("$", ".");
    }

    public static String getIconUrl(String packageName, String className) {
        return "package://" + packageName + "/" + className;
    }

    public String getIconUrl() {
        return getIconUrl(packageName, activityName);
    }

    /**
     * Removes the entry from both the memory cache and the disk cache, so a stale copy doesn't
     * come back from either.
     */
    public static void removeIconFromCache(String iconUrl) {
        MemoryCacheUtils.removeFromCache(iconUrl, ImageLoader.getInstance().getMemoryCache());
        DiskCacheUtils.removeFromCache(iconUrl, ImageLoader.getInstance().getDiskCache());
    }

    public void removeIconFromCache() {
        removeIconFromCache(getIconUrl());
    }

    public static class ContentDescription {

        public static final String NAME = "app";
        public static final String PATH = NAME;
        public static final String PATH_FOR_ID = NAME + "/*";
        public static final String CONTENT_BY_CATEGORY_BASE = NAME + "_by_category";
        public static final String CONTENT_APP_STAT = NAME + "_with_stat";
        public static final String PATH_FOR_CATEGORY = CONTENT_BY_CATEGORY_BASE + "/*";
        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.net.playpads.browser." + NAME;
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.net.playpads.browser." + NAME;
        public static final String DDL = getDDL(NAME);

        public static Uri CONTENT_URI = LauncherContentProvider.BASE_URI.buildUpon().appendPath(PATH).build();
        public static Uri CONTENT_BY_CATEGORY_URI = LauncherContentProvider.BASE_URI.buildUpon().appendPath(CONTENT_BY_CATEGORY_BASE).build();
        public static Uri CONTENT_APP_STAT_URI = LauncherContentProvider.BASE_URI.buildUpon().appendPath(CONTENT_APP_STAT).build();
        /**
         * Same table path as CONTENT_URI, with caller_is_syncadapter=true added as a query
         * parameter.
         */
        public static Uri SYNC_ADAPTER_CONTENT_URI = LauncherContentProvider.BASE_URI.buildUpon().appendPath(PATH).appendQueryParameter("caller_is_syncadapter", "true").build();

        /**
         * Order must match the positions in App.indexes.
         */
        public static String PROJECTION[] = {
                "_id",
                "objectId",
                ColumnNames.PACKAGE_NAME,
                ColumnNames.ACTIVITY_NAME,
                ColumnNames.CATEGORY,
                "is_dirty",
                "is_deleted",
                "createdAt",
                "updatedAt",
                "localUpdatedAt",
                "is_blocked",
                "ud_block_text",
                ColumnNames.IS_PHONE,
                ColumnNames.UNIQUE_KEY,
                ColumnNames.APP_NAME,
                ColumnNames.IS_CHECKED_ICON,
                "is_weekday_allowed",
                "weekday_allowed_time",
                "weekday_time_from",
                "weekday_time_to",
                "weekday_can_run",
                "is_weekend_allowed",
                "weekend_allowed_time",
                "weekend_time_from",
                "weekend_time_to",
                "weekend_can_run",
        };


        /**
         * UNIQUE ... ON CONFLICT REPLACE means an insert whose unique_key or objectId matches an
         * existing row deletes that row and inserts the new one, so inserts act as upserts by key.
         * SQLite lets several rows hold a NULL objectId, so rows that were never synced don't
         * replace each other.
         */
        public static String getDDL(String table) {
            return "CREATE TABLE " + table + " " +
                    "( _id  INTEGER PRIMARY KEY ASC, " +
                    "objectId TEXT, " +
                    ColumnNames.PACKAGE_NAME + " TEXT NOT NULL, " +
                    ColumnNames.ACTIVITY_NAME + " TEXT NOT NULL, " +
                    ColumnNames.CATEGORY + " TEXT, " +
                    "is_dirty INTEGER NOT NULL, " +
                    "is_deleted INTEGER NOT NULL, " +
                    "createdAt INTEGER, " +
                    "updatedAt INTEGER, " +
                    "localUpdatedAt INTEGER, " +
                    "is_blocked INTEGER NOT NULL, " +
                    "ud_block_text TEXT, " +
                    ColumnNames.IS_PHONE + " INTEGER, " +
                    ColumnNames.UNIQUE_KEY + " TEXT, " +
                    ColumnNames.APP_NAME + " TEXT, " +
                    ColumnNames.IS_CHECKED_ICON + " INTEGER NOT NULL, " +
                    "is_weekday_allowed INTEGER, " +
                    "weekday_allowed_time INTEGER, " +
                    "weekday_time_from INTEGER, " +
                    "weekday_time_to INTEGER, " +
                    "weekday_can_run INTEGER, " +
                    "is_weekend_allowed INTEGER, " +
                    "weekend_allowed_time INTEGER, " +
                    "weekend_time_from INTEGER, " +
                    "weekend_time_to INTEGER, " +
                    "weekend_can_run INTEGER, " +
                    "UNIQUE (_id) ON CONFLICT REPLACE, " +
                    "UNIQUE (objectId) ON CONFLICT REPLACE, " +
                    "UNIQUE (" + ColumnNames.UNIQUE_KEY + ") ON CONFLICT REPLACE" +
                    ")";
        }

        /**
         * A null id becomes path segment "0", so no single-item URI is built with "null".
         */
        public static Uri buildSingleItemContentUri(Long id) {
            return CONTENT_URI.buildUpon().appendPath(id == null ? "0" : id.toString()).build();
        }

        public static Uri buildCategoryFilteredUri(String category) {
            return CONTENT_BY_CATEGORY_URI.buildUpon().appendPath(category).build();
        }

        public class ColumnNames {
            public static final String PACKAGE_NAME = "package_name";
            public static final String ACTIVITY_NAME = "activity_name";
            public static final String CATEGORY = "category_id";
            public static final String IS_PHONE = "is_phone";
            public static final String UNIQUE_KEY = "unique_key";
            public static final String APP_NAME = "app_name";
            public static final String IS_CHECKED_ICON = "is_checked_icon";
        }
    }

    /**
     * Reads rows from the appold path by column name rather than by fixed position.
     */
    public static class OldApp {

        public static final String PATH = "appold";
        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.net.playpads.browser." + PATH;
        public static Uri CONTENT_URI = LauncherContentProvider.BASE_URI.buildUpon().appendPath(PATH).build();

        public static String PROJECTION[] = {
                ContentDescription.ColumnNames.PACKAGE_NAME,
                ContentDescription.ColumnNames.ACTIVITY_NAME,
                "duration",
                "ud_duration",
                "time_limit_type",
        };
        public int udDuration;
        public int duration;
        public String activityName;
        public String packageName;
        public String uniqueKey;
        public int timeLimitType;

        public OldApp(Cursor cursor) {
            udDuration = cursor.getInt(cursor.getColumnIndex("ud_duration"));
            duration = cursor.getInt(cursor.getColumnIndex("duration"));
            activityName = cursor.getString(cursor.getColumnIndex(ContentDescription.ColumnNames.ACTIVITY_NAME));
            packageName = cursor.getString(cursor.getColumnIndex(ContentDescription.ColumnNames.PACKAGE_NAME));
            uniqueKey = packageName + activityName;
            timeLimitType = cursor.getInt(cursor.getColumnIndex("time_limit_type"));
        }

        public static HashMap<String, OldApp> getAll(Context context) {
            HashMap<String, OldApp> result = new HashMap<String, OldApp>();
            Cursor cursor = context.getContentResolver().query(OldApp.CONTENT_URI, OldApp.PROJECTION,
                    null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        OldApp app = new OldApp(cursor);
                        // Same key as App.uniqueKey, so old entries can be matched to current
                        // rows.
                        result.put(app.packageName + app.activityName, app);
                        cursor.moveToNext();
                    } while (!cursor.isAfterLast());
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }

            return result;
        }
    }
}
