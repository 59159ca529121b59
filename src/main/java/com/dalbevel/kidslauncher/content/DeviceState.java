/*
 * Holds the launcher's single device record and moves it between a row in the device table reached
 * through the content provider, a Parse object, a Parcel and a JSON object used for dirty sync.
 * Reads go through get, which queries the table, keeps only the first row and caches it in the
 * static instance that getInstance hands out until reload clears it. Writes go through saveSync,
 * which tries an update by _id and falls back to an insert, each stamping the dirty flag and local
 * update time. Column positions in indexes must match the PROJECTION and DDL order, because the
 * cursor constructor reads by position.
 */
package com.dalbevel.kidslauncher.content;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.dalbevel.kidslauncher.dexprotected.utils.Utils;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceState extends LimitedTimeContent {

    /**
     * Rebuilds instances through the Parcel constructor, which must read fields in exactly the
     * order writeToParcel writes them.
     */
    public static final Parcelable.Creator<DeviceState> CREATOR = new Parcelable.Creator<DeviceState>() {
        public DeviceState createFromParcel(Parcel in) {
            return new DeviceState(in);
        }

        public DeviceState[] newArray(int size) {
            return new DeviceState[size];
        }
    };
    public static final String KEY_DEVICE_ID = "deviceId";
    public static final String PARSE_ID_ALIAS = "deviceStateId";

    // fields
    public String pinCode;
    public String secret;
    public Boolean permitCalls;
    public String deviceName;
    public String regId;
    public Boolean isPhone;
    public String weekendsOfWeek;
    public Long lastSyncTime;
    public Boolean isTracking;
    public Boolean isSyncEnabled;
    public Boolean isSyncComplete;
    public Boolean isPermitWallpapers;
    public Boolean isDefaultBackground;

    /**
     * Shared cache of the device row: get sets it on each successful read, getInstance fills it
     * when null, and reload clears it.
     */
    private static DeviceState instance;
    /**
     * Maps each column name to its position in ContentDescription.PROJECTION, so for example
     * pin_code is 9 in both; it is also handed out through getIndexes.
     */
    private static HashMap<String, Integer> indexes = new HashMap<String, Integer>();

    static {
        indexes.put("_id", 0);
        indexes.put("objectId", 1);
        indexes.put("is_dirty", 2);
        indexes.put("is_deleted", 3);
        indexes.put("createdAt", 4);
        indexes.put("updatedAt", 5);
        indexes.put("localUpdatedAt", 6);
        indexes.put("is_blocked", 7);
        indexes.put("ud_block_text", 8);
        indexes.put("pin_code", 9);
        indexes.put("secret", 10);
        indexes.put("permit_calls", 11);
        indexes.put("device_name", 12);
        indexes.put("reg_id", 13);
        indexes.put("is_phone", 14);
        indexes.put("last_sync_time", 15);
        indexes.put("is_tracking", 16);
        indexes.put("is_sync_enabled", 17);
        indexes.put("is_sync_completed", 18);
        indexes.put("is_permit_wallpapers", 19);
        indexes.put("is_default_background", 20);

        // Positions 21 to 30 hold the weekday and weekend limit columns, which this class does not
        // read itself but does write out in getDirtyObjects.
        indexes.put("is_weekday_allowed", 21);
        indexes.put("weekday_allowed_time", 22);
        indexes.put("weekday_time_from", 23);
        indexes.put("weekday_time_to", 24);
        indexes.put("weekday_can_run", 25);
        indexes.put("is_weekend_allowed", 26);
        indexes.put("weekend_allowed_time", 27);
        indexes.put("weekend_time_from", 28);
        indexes.put("weekend_time_to", 29);
        indexes.put("weekend_can_run", 30);

        indexes.put("weekends_of_week", 31);

    }

    // constructor
    public DeviceState(Cursor cursor) {
        super(cursor);

        // Booleans are decoded as column value == 1, so 0 or a NULL column, which SQLite cursors
        // read as 0, gives false rather than null; a NULL last_sync_time likewise becomes 0L.
        this.pinCode = cursor.getString(indexes.get(ContentDescription.ColumnNames.PIN_CODE));
        this.secret = cursor.getString(indexes.get(ContentDescription.ColumnNames.SECRET));
        // permit_calls is declared TEXT in the DDL, so the stored 1 comes back as text "1", which
        // getInt converts to 1 and therefore true.
        this.permitCalls = cursor.getInt(indexes.get(ContentDescription.ColumnNames.PERMIT_CALLS)) == 1;
        this.deviceName = cursor.getString(indexes.get(ContentDescription.ColumnNames.DEVICE_NAME));
        this.regId = cursor.getString(indexes.get(ContentDescription.ColumnNames.REG_ID));
        this.isPhone = cursor.getInt(indexes.get(ContentDescription.ColumnNames.IS_PHONE)) == 1;
        this.lastSyncTime = cursor.getLong(indexes.get(ContentDescription.ColumnNames.LAST_SYNC_TIME));
        this.isTracking = cursor.getInt(indexes.get(ContentDescription.ColumnNames.IS_TRACKING)) == 1;
        this.isSyncEnabled = cursor.getInt(indexes.get(ContentDescription.ColumnNames.IS_SYNC_ENABLED)) == 1;
        this.isSyncComplete = cursor.getInt(indexes.get(ContentDescription.ColumnNames.IS_SYNC_COMPLETED)) == 1;
        this.weekendsOfWeek = cursor.getString(indexes.get(ContentDescription.ColumnNames.WEEKENDS_OF_WEEK));
        this.isPermitWallpapers = cursor.getInt(indexes.get(ContentDescription.ColumnNames.IS_PERMIT_WALLPAPERS)) == 1;
        this.isDefaultBackground = cursor.getInt(indexes.get(ContentDescription.ColumnNames.IS_DEFAULT_BACKGROUND)) == 1;
    }

    /**
     * Builds a device from a remote Parse object; isSyncComplete, isPermitWallpapers and
     * isDefaultBackground are not read and stay null, which makes toContentValues leave those
     * columns out.
     */
    public DeviceState(ParseObject deviceState) {
        super(deviceState);

        this.pinCode = deviceState.getString(ContentDescription.ColumnNames.PIN_CODE);
        this.secret = deviceState.getString(ContentDescription.ColumnNames.SECRET);
        this.permitCalls = deviceState.getBoolean(ContentDescription.ColumnNames.PERMIT_CALLS);
        this.deviceName = deviceState.getString(ContentDescription.ColumnNames.DEVICE_NAME);
        this.regId = deviceState.getString(ContentDescription.ColumnNames.REG_ID);
        this.isPhone = deviceState.getBoolean(ContentDescription.ColumnNames.IS_PHONE);
        this.lastSyncTime = deviceState.getLong(ContentDescription.ColumnNames.LAST_SYNC_TIME);
        this.isTracking = deviceState.getBoolean(ContentDescription.ColumnNames.IS_TRACKING);
        this.isSyncEnabled = deviceState.getBoolean(ContentDescription.ColumnNames.IS_SYNC_ENABLED);
        this.weekendsOfWeek = deviceState.getString(ContentDescription.ColumnNames.WEEKENDS_OF_WEEK);
    }

    // constructor
    public DeviceState(Parcel parcel) {
        super(parcel);

        this.pinCode = parcel.readString();
        this.secret = parcel.readString();
        this.permitCalls = (parcel.readInt() == 1);
        this.deviceName = parcel.readString();
        this.regId = parcel.readString();
        this.isPhone = (parcel.readInt() == 1);
        this.lastSyncTime = (Long) parcel.readValue(Long.class.getClassLoader());
        this.isTracking = (parcel.readInt() == 1);
        this.isSyncEnabled = (parcel.readInt() == 1);
        this.isSyncComplete = (parcel.readInt() == 1);
        this.weekendsOfWeek = parcel.readString();
        this.isPermitWallpapers = parcel.readInt() == 1;
        this.isDefaultBackground = parcel.readInt() == 1;
    }

    /**
     * Creates a fresh device with defaults for first use; it sets no id itself, so saveSync on it
     * takes the insert path.
     */
    public DeviceState(Context context) {
        this.pinCode = "";
        this.secret = "";
        this.permitCalls = true;
        this.deviceName = android.os.Build.MODEL;
        this.regId = null;
        // Falls back to a fixed name when the platform model string is null or empty.
        if (TextUtils.isEmpty(deviceName)) {
            this.deviceName = "NoName";
        }

        this.isPhone = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        this.lastSyncTime = null;
        this.isTracking = false;
        this.isSyncEnabled = false;
        // With the default "06", isWeekend is true when the current weekDay is 0 or 6.
        this.weekendsOfWeek = "06";
        this.isPermitWallpapers = false;
        this.isDefaultBackground = true;
        this.isSyncComplete = false;
    }

    /**
     * Refreshes the inherited mCurrentTime and checks whether its weekDay, turned into a string,
     * occurs in weekendsOfWeek: with "06" a weekDay of 6 gives "6", which is found, so true; 3
     * gives false.
     */
    public boolean isWeekend() {
        mCurrentTime.setToNow();
        return this.weekendsOfWeek.contains(Integer.toString(mCurrentTime.weekDay));
    }

    /**
     * Returns a one-element array when the stored device is dirty and an empty array when there is
     * no row, it is clean, or building the JSON throws.
     */
    public static JSONArray getDirtyObjects(Context context) {
        JSONArray dirtyArray = new JSONArray();
        try {
            // Calls get rather than getInstance, so the row is re-read from the table and the
            // cache is refreshed as a side effect.
            DeviceState device = DeviceState.get(context);
            if (device != null && device.isDirty) {
                JSONObject deviceObject = new JSONObject();
                // The local row id is sent under the alias key so the remote side can match it
                // back to this row.
                deviceObject.put(PARSE_ID_ALIAS, device.id);
                deviceObject.put("objectId", device.objectId);
                deviceObject.put("is_dirty", device.isDirty);
                deviceObject.put("is_deleted", device.isDeleted);
                deviceObject.put("createdAt", device.createdAt);
                deviceObject.put("updatedAt", device.updatedAt);
                deviceObject.put("localUpdatedAt", device.localUpdatedAt);

                deviceObject.put("is_blocked", device.isBlocked);
                deviceObject.put("ud_block_text", device.udBlockText);

                // secret, is_sync_completed and the wallpaper and background flags are not
                // included; org.json also drops any key whose value is null, such as a null regId.
                deviceObject.put(ContentDescription.ColumnNames.PIN_CODE, device.pinCode);
                deviceObject.put(ContentDescription.ColumnNames.PERMIT_CALLS, device.permitCalls);
                deviceObject.put(ContentDescription.ColumnNames.DEVICE_NAME, device.deviceName);
                deviceObject.put(ContentDescription.ColumnNames.REG_ID, device.regId);
                deviceObject.put(ContentDescription.ColumnNames.IS_PHONE, device.isPhone);
                deviceObject.put(ContentDescription.ColumnNames.LAST_SYNC_TIME, device.lastSyncTime);
                deviceObject.put(ContentDescription.ColumnNames.IS_TRACKING, device.isTracking);
                deviceObject.put(ContentDescription.ColumnNames.IS_SYNC_ENABLED, device.isSyncEnabled);

                deviceObject.put("is_weekday_allowed", device.isWeekdayAllowed);
                deviceObject.put("weekday_allowed_time", device.weekdayAllowedTime);
                deviceObject.put("weekday_time_from", device.weekdayTimeFrom);
                deviceObject.put("weekday_time_to", device.weekdayTimeTo);
                deviceObject.put("weekday_can_run", device.isWeekdayCanRun);

                deviceObject.put("is_weekend_allowed", device.isWeekendAllowed);
                deviceObject.put("weekend_allowed_time", device.weekendAllowedTime);
                deviceObject.put("weekend_time_from", device.weekendTimeFrom);
                deviceObject.put("weekend_time_to", device.weekendTimeTo);
                deviceObject.put("weekend_can_run", device.isWeekendCanRun);

                deviceObject.put(ContentDescription.ColumnNames.WEEKENDS_OF_WEEK, device.weekendsOfWeek);

                // Adds the device identifier from Utils.getUniqueId alongside the stored fields.
                deviceObject.put(DeviceState.KEY_DEVICE_ID, Utils.getUniqueId(context));

                dirtyArray.put(deviceObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return dirtyArray;
    }

    /**
     * Lazily loads through the application context; when the table has no row it returns null and
     * repeats the query on the next call.
     */
    public static DeviceState getInstance(Context c) {
        if (instance == null) {
            instance = get(c.getApplicationContext());
        }
        return instance;
    }

    /**
     * Queries the whole device table and keeps only the first row; returns null for a null
     * context, a null cursor or an empty table, and always closes the cursor in the finally block.
     */
    public static DeviceState get(Context context) {
        DeviceState retVal = null;
        if (context != null) {
            Cursor cursor = context.getContentResolver().query(DeviceState.ContentDescription.CONTENT_URI,
                    DeviceState.ContentDescription.PROJECTION, null, null, null);
            try {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        retVal = new DeviceState(cursor);
                        instance = retVal;
                    }
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return retVal;
    }

    /**
     * Stores a device received from Parse locally, then records in updatedParseObjects each remote
     * object whose local write succeeded, with is_dirty set to false on it.
     */
    public static void saveUpdatedDevice(Context context, ParseObject remoteDevice,
                                         ArrayList<ParseObject> updatedParseObjects) {
        DeviceState localDevice = new DeviceState(remoteDevice);
        // The local copy is marked clean because it now matches the remote state.
        localDevice.isDirty = false;

        // A positive id means the row already exists and is updated by _id; otherwise a new row is
        // inserted.
        if (localDevice.id != null && localDevice.id > 0) {
            int affectedRows = context.getContentResolver().update(
                    DeviceState.ContentDescription.CONTENT_URI,
                    localDevice.toContentValues(),
                    BaseColumns._ID + "=?",
                    new String[]{localDevice.id.toString()});

            // Only when a row actually changed is the remote object marked clean and queued; zero
            // affected rows leaves it untouched.
            if (affectedRows > 0) {
                remoteDevice.put("is_dirty", false);
                updatedParseObjects.add(remoteDevice);
            }
        } else {
            Uri deviceUri = context.getContentResolver().insert(
                    DeviceState.ContentDescription.CONTENT_URI,
                    localDevice.toContentValues());
            // Re-reads the inserted row through the Uri returned by insert to learn the _id the
            // table assigned.
            Cursor cursor = context.getContentResolver().query(deviceUri,
                    ContentDescription.PROJECTION, null, null, null);
            if (cursor.moveToFirst()) {
                // Position 0 of PROJECTION is _id, so this reads the new local id, which is then
                // copied to the remote object under the alias key.
                Long localId = cursor.getLong(indexes.get("_id"));
                remoteDevice.put(PARSE_ID_ALIAS, localId);
                remoteDevice.put("is_dirty", false);
                updatedParseObjects.add(remoteDevice);
            }
            cursor.close();
        }

        // Clears the cache so the next getInstance reads the row just written.
        DeviceState.reload();
    }

    /**
     * Detaches the cached device from its remote account: clears objectId, turns sync off and
     * resets lastSyncTime to 0, then saves with updateObjectId set to true, the flag
     * toContentValues passes on to the superclass.
     */
    public static void resetAccount(Context context) {
        // Works on the cached instance in place, so later getInstance calls already see the reset
        // values.
        DeviceState device = getInstance(context);
        device.isDirty = false;
        device.objectId = null;
        device.isSyncEnabled = false;
        device.lastSyncTime = 0L;
        device.saveSync(context, true);
    }

    /**
     * Sums todaysActivity over all blocks and rounds the total divided by 60 to the nearest whole
     * number; for example 90 + 60 = 150 gives 2.5, which rounds to 3. An empty list gives 0.
     */
    public Long getTimeInMinutesTillBlock(List<CategoryBlock> categoryBlocks) {
        int spentTime = 0;
        for (CategoryBlock block : categoryBlocks) {
            spentTime += block.todaysActivity;
        }
        spentTime = (int) Math.round(spentTime / 60.0);
        // Hands the rounded total to the inherited overload together with whether today counts as
        // a weekend.
        return getTimeInMinutesTillBlock(isWeekend(), spentTime);
    }

    public ContentValues toContentValues() {
        return toContentValues(false);
    }

    /**
     * Only drops the cached reference; nothing is re-read until getInstance or get is called.
     */
    public static void reload() {
        instance = null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public HashMap<String, Integer> getIndexes() {
        return DeviceState.indexes;
    }

    @Override
    public String getParseIdAlias() {
        return PARSE_ID_ALIAS;
    }

    /**
     * Marks the object dirty or clean, stamps localUpdatedAt with the current time in
     * milliseconds, then inserts a new row built from toContentValues.
     */
    @Override
    public Uri insert(Context context, boolean isDirty, boolean updateObjectId) {
        this.isDirty = isDirty;
        Date now = new Date();
        this.localUpdatedAt = now.getTime();
        return context.getContentResolver().insert(ContentDescription.CONTENT_URI, toContentValues(updateObjectId));
    }

    @Override
    public int update(Context context, boolean isDirty, boolean updateObjectId) {
        int affectedRows = 0;
        if (this.id != null) {
            this.isDirty = isDirty;
            Date now = new Date();
            this.localUpdatedAt = now.getTime();
            affectedRows = context.getContentResolver().update(
                    DeviceState.ContentDescription.CONTENT_URI,
                    this.toContentValues(updateObjectId),
                    BaseColumns._ID + "=?",
                    new String[] { Long.toString(id) });
        }
        return affectedRows;
    }

    @Override
    protected ParseObject toParseObject(Context context, ParseObject deviceState) {
        deviceState.put(ContentDescription.ColumnNames.PIN_CODE, this.pinCode);
        deviceState.put(ContentDescription.ColumnNames.PERMIT_CALLS, this.permitCalls);
        deviceState.put(ContentDescription.ColumnNames.DEVICE_NAME, this.deviceName);
        if (this.lastSyncTime != null) {
            deviceState.put(ContentDescription.ColumnNames.LAST_SYNC_TIME, this.lastSyncTime);
        }
        deviceState.put(ContentDescription.ColumnNames.IS_TRACKING, this.isTracking);
        deviceState.put(ContentDescription.ColumnNames.IS_SYNC_ENABLED, this.isSyncEnabled);
        if (this.regId != null) {
            deviceState.put(ContentDescription.ColumnNames.REG_ID, this.regId);
        }
        deviceState.put(ContentDescription.ColumnNames.IS_PHONE, this.isPhone);
        deviceState.put(ContentDescription.ColumnNames.WEEKENDS_OF_WEEK, this.weekendsOfWeek);
        // Adds the device identifier from Utils.getUniqueId, the same one getDirtyObjects sends.
        deviceState.put(DeviceState.KEY_DEVICE_ID, Utils.getUniqueId(context));
        return deviceState;
    }

    @Override
    public String getObjectName() {
        return "DeviceState_2";
    }

    @Override
    public void saveSync(Context context) {
        saveSync(context, false);
    }

    /**
     * Updates the row by id when one is set and inserts if that update touched no rows, for
     * example after the row was deleted; with no id it inserts directly. The current isDirty value
     * is kept in both cases.
     */
    @Override
    public void saveSync(Context context, boolean updateObjectId) {
        if (id != null) {
            int affectedRows = update(context, isDirty, updateObjectId);
            if (affectedRows == 0) {
                insert(context, isDirty, updateObjectId);
            }
        } else {
            insert(context, isDirty, updateObjectId);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(pinCode);
        dest.writeString(secret);
        dest.writeInt(this.permitCalls ? 1 : 0);
        dest.writeString(deviceName);
        dest.writeString(regId);

        dest.writeInt(this.isPhone ? 1 : 0);

        dest.writeValue(lastSyncTime);
        dest.writeInt(this.isTracking ? 1 : 0);
        dest.writeInt(this.isSyncEnabled ? 1 : 0);
        dest.writeInt(this.isSyncComplete ? 1 : 0);
        dest.writeString(weekendsOfWeek);

        dest.writeInt(this.isPermitWallpapers ? 1 : 0);
        dest.writeInt(this.isDefaultBackground ? 1 : 0);
    }

    @Override
    public ContentValues toContentValues(boolean updateObjectId) {
        ContentValues values = super.toContentValues(updateObjectId);

        values.put(ContentDescription.ColumnNames.PIN_CODE, this.pinCode);
        values.put(ContentDescription.ColumnNames.SECRET, this.secret);
        values.put(ContentDescription.ColumnNames.PERMIT_CALLS, this.permitCalls ? 1 : 0);
        values.put(ContentDescription.ColumnNames.DEVICE_NAME, this.deviceName);
        // A null regId is left out, so an update keeps the reg_id already stored instead of
        // clearing it.
        if (this.regId != null) {
            values.put(ContentDescription.ColumnNames.REG_ID, this.regId);
        }
        values.put(ContentDescription.ColumnNames.IS_PHONE, this.isPhone ? 1 : 0);
        // lastSyncTime is written as an explicit NULL when unset, so unlike regId an update does
        // clear it.
        if (this.lastSyncTime != null) {
            values.put(ContentDescription.ColumnNames.LAST_SYNC_TIME, this.lastSyncTime);
        } else {
            values.putNull(ContentDescription.ColumnNames.LAST_SYNC_TIME);
        }
        values.put(ContentDescription.ColumnNames.IS_TRACKING, this.isTracking ? 1 : 0);
        values.put(ContentDescription.ColumnNames.IS_SYNC_ENABLED, this.isSyncEnabled ? 1 : 0);

        values.put(ContentDescription.ColumnNames.WEEKENDS_OF_WEEK, weekendsOfWeek);
        // These three flags are left out when null, as on a device built from a Parse object, so
        // an update preserves the stored values.
        if (this.isSyncComplete != null) {
            values.put(ContentDescription.ColumnNames.IS_SYNC_COMPLETED, this.isSyncComplete ? 1 : 0);
        }
        if (this.isPermitWallpapers != null) {
            values.put(ContentDescription.ColumnNames.IS_PERMIT_WALLPAPERS, this.isPermitWallpapers ? 1 : 0);
        }
        if (this.isDefaultBackground != null) {
            values.put(ContentDescription.ColumnNames.IS_DEFAULT_BACKGROUND, this.isDefaultBackground ? 1 : 0);
        }

        return values;
    }

    public static class ContentDescription {
        /**
         * PATH can refer to NAME declared after it only because NAME is a compile-time constant
         * that is inlined; if NAME stopped being a constant, PATH would be null at this point.
         */
        public static final String PATH = ContentDescription.NAME;
        public static final String NAME = "device";
        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.net.playpads.browser." + ContentDescription.NAME;

        public static Uri CONTENT_URI = LauncherContentProvider.BASE_URI.buildUpon().appendPath(
                ContentDescription.PATH).build();

        /**
         * Same table Uri with caller_is_syncadapter=true appended as a query parameter.
         */
        public static Uri SYNC_ADAPTER_CONTENT_URI = LauncherContentProvider.BASE_URI
                .buildUpon()
                .appendPath(ContentDescription.PATH)
                .appendQueryParameter("caller_is_syncadapter", "true")
                .build();

        public static final String DDL = getDDL(NAME);

        /**
         * A null id falls back to the path segment "0".
         */
        public static Uri buildSingleItemContentUri(Long id) {
            return ContentDescription.CONTENT_URI.buildUpon().appendPath(id == null ? "0" : id.toString()).build();
        }

        public class ColumnNames {
            public static final String PIN_CODE = "pin_code";
            public static final String PERMIT_CALLS = "permit_calls";
            public static final String DEVICE_NAME = "device_name";
            public static final String REG_ID = "reg_id";
            public static final String IS_PHONE = "is_phone";
            public static final String LAST_SYNC_TIME = "last_sync_time";
            public static final String IS_TRACKING = "is_tracking";
            public static final String IS_SYNC_ENABLED = "is_sync_enabled";
            public static final String IS_SYNC_COMPLETED = "is_sync_completed";
            public static final String SECRET = "secret";
            public static final String WEEKENDS_OF_WEEK = "weekends_of_week";
            public static final String IS_PERMIT_WALLPAPERS = "is_permit_wallpapers";
            public static final String IS_DEFAULT_BACKGROUND = "is_default_background";
        }

        /**
         * Column order here, PROJECTION and the indexes map must agree, since rows are read back
         * by position.
         */
        public static String getDDL(String contentDescription) {
            StringBuilder builder = new StringBuilder();

            builder.append("CREATE TABLE " + contentDescription);
            builder.append(" ( _id  INTEGER PRIMARY KEY ASC, ");
            builder.append("objectId TEXT, ");
            builder.append("is_dirty INTEGER NOT NULL, ");
            builder.append("is_deleted INTEGER NOT NULL, ");
            builder.append("createdAt INTEGER, ");
            builder.append("updatedAt INTEGER, ");
            builder.append("localUpdatedAt INTEGER, ");

            builder.append("is_blocked INTEGER NOT NULL, ");
            builder.append("ud_block_text TEXT, ");

            builder.append("pin_code TEXT, ");
            builder.append("secret TEXT, ");
            // permit_calls has TEXT type although 1 or 0 is written to it; SQLite stores the value
            // as text, which getInt in the cursor constructor turns back into a number.
            builder.append("permit_calls TEXT, ");
            builder.append("device_name TEXT, ");
            builder.append("reg_id TEXT, ");
            builder.append("is_phone INTEGER, ");
            builder.append("last_sync_time INTEGER, ");
            builder.append("is_tracking INTEGER, ");
            builder.append("is_sync_enabled INTEGER, ");
            builder.append("is_sync_completed INTEGER, ");
            builder.append("is_permit_wallpapers INTEGER, ");
            builder.append("is_default_background INTEGER, ");

            builder.append("is_weekday_allowed INTEGER, ");
            builder.append("weekday_allowed_time INTEGER, ");
            builder.append("weekday_time_from INTEGER, ");
            builder.append("weekday_time_to INTEGER, ");
            builder.append("weekday_can_run INTEGER, ");

            builder.append("is_weekend_allowed INTEGER, ");
            builder.append("weekend_allowed_time INTEGER, ");
            builder.append("weekend_time_from INTEGER, ");
            builder.append("weekend_time_to INTEGER, ");
            builder.append("weekend_can_run INTEGER, ");

            builder.append("weekends_of_week TEXT, ");
            // The ON CONFLICT REPLACE clause means an insert whose values carry an existing _id
            // replaces that row instead of failing.
            builder.append("UNIQUE (_id) ON CONFLICT REPLACE)");

            return builder.toString();
        }

        /**
         * Order must match the positions in indexes, because the cursor constructor and
         * saveUpdatedDevice read columns by those positions.
         */
        public static String[] PROJECTION = new String[]{
                "_id",
                "objectId",
                "is_dirty",
                "is_deleted",
                "createdAt",
                "updatedAt",
                "localUpdatedAt",
                "is_blocked",
                "ud_block_text",
                ContentDescription.ColumnNames.PIN_CODE,
                ContentDescription.ColumnNames.SECRET,
                ContentDescription.ColumnNames.PERMIT_CALLS,
                ContentDescription.ColumnNames.DEVICE_NAME,
                ContentDescription.ColumnNames.REG_ID,
                ContentDescription.ColumnNames.IS_PHONE,
                ContentDescription.ColumnNames.LAST_SYNC_TIME,
                ContentDescription.ColumnNames.IS_TRACKING,
                ContentDescription.ColumnNames.IS_SYNC_ENABLED,
                ContentDescription.ColumnNames.IS_SYNC_COMPLETED,
                ContentDescription.ColumnNames.IS_PERMIT_WALLPAPERS,
                ContentDescription.ColumnNames.IS_DEFAULT_BACKGROUND,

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

                ColumnNames.WEEKENDS_OF_WEEK
        };
    }
}
