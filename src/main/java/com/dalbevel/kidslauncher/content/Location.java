/*
 * Holds one location fix as a plain object with the location table's fields, filled either from a
 * device fix or from the server's ParseObject copy. toContentValues turns it back into a row, and
 * ContentDescription gives the table name, content URIs, column names and projection that this
 * class and its callers share. isDirty and isDeleted are the sync flags; createdAt and updatedAt
 * are epoch milliseconds of the object itself, while time is the moment of the fix.
 */
package com.dalbevel.kidslauncher.content;

import android.content.ContentValues;
import android.net.Uri;

import com.parse.ParseObject;

/**
 * One recorded device location: a row of the location table.
 */
public class Location {

    public static final String PARSE_ID_ALIAS = "locationId";

    /**
     * Stays null for a fix built on the device until it is stored and read back, so
     * toContentValues writes no _id for it.
     */
    public Long id = null;
    /**
     * Only the server constructor sets this; a device fix keeps null here and writes a null
     * object_id.
     */
    public String objectId;
    /**
     * A new row starts dirty, as nothing is on the server yet.
     */
    public Boolean isDirty = true;
    /**
     * Written as 1 or 0 by toContentValues, like isDirty.
     */
    public Boolean isDeleted = false;
    /**
     * Epoch milliseconds; the server constructor leaves both null when the ParseObject has no such
     * date yet.
     */
    public Long createdAt = null;
    public Long updatedAt = null;
    /**
     * When the device took the fix, which can differ from createdAt, the moment this object was
     * built.
     */
    public Long time;
    public Double lat;
    public Double lon;
    public Integer accuracy;

    /**
     * A fix reported by the device, stamped with now as created and updated time.
     */
    public Location(android.location.Location location) {
        long now = System.currentTimeMillis();
        createdAt = now;
        updatedAt = now;
        time = location.getTime();
        lat = location.getLatitude();
        lon = location.getLongitude();
        // The cast truncates the float metres, so an accuracy of 12.7 is stored as 12.
        accuracy = (int) location.getAccuracy();
    }

    /**
     * The server copy; the local _id travels under PARSE_ID_ALIAS.
     */
    public Location(ParseObject parseObject) {
        id = parseObject.getLong(PARSE_ID_ALIAS);
        objectId = parseObject.getObjectId();
        isDirty = parseObject.getBoolean(ContentDescription.ColumnNames.IS_DIRTY);
        isDeleted = parseObject.getBoolean(ContentDescription.ColumnNames.IS_DELETED);
        // The server's Date is turned into epoch milliseconds, matching what the device
        // constructor stores.
        createdAt = (parseObject.getCreatedAt() != null ? parseObject.getCreatedAt().getTime() : null);
        updatedAt = (parseObject.getUpdatedAt() != null ? parseObject.getUpdatedAt().getTime() : null);
        time = parseObject.getLong(ContentDescription.ColumnNames.TIME);
        lat = parseObject.getDouble(ContentDescription.ColumnNames.LAT);
        lon = parseObject.getDouble(ContentDescription.ColumnNames.LON);
        accuracy = parseObject.getInt(ContentDescription.ColumnNames.ACCURACY);
    }

    /**
     * _id is left out while there is none, so an insert gets a new one.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        if (id != null) {
            values.put(ContentDescription.ColumnNames.ID, id);
        }
        values.put(ContentDescription.ColumnNames.OBJECT_ID, objectId);
        // isDirty and isDeleted are unboxed here, so both must be non-null; true is stored as 1,
        // false as 0.
        values.put(ContentDescription.ColumnNames.IS_DIRTY, isDirty ? 1 : 0);
        values.put(ContentDescription.ColumnNames.IS_DELETED, isDeleted ? 1 : 0);
        values.put(ContentDescription.ColumnNames.CREATED_AT, createdAt);
        values.put(ContentDescription.ColumnNames.UPDATED_AT, updatedAt);
        values.put(ContentDescription.ColumnNames.TIME, time);
        values.put(ContentDescription.ColumnNames.LAT, lat);
        values.put(ContentDescription.ColumnNames.LON, lon);
        values.put(ContentDescription.ColumnNames.ACCURACY, accuracy);
        return values;
    }

    public static class ContentDescription {

        public static final String NAME = "location";
        public static final String PATH = NAME;

        /**
         * Built once when the class loads, as BASE_URI followed by the segment "location".
         */
        public static Uri CONTENT_URI = LauncherContentProvider.BASE_URI.buildUpon().appendPath(PATH).build();
        /**
         * Same path with caller_is_syncadapter=true, which also sees rows marked deleted.
         */
        public static Uri SYNC_ADAPTER_CONTENT_URI = LauncherContentProvider.BASE_URI.buildUpon().appendPath(PATH)
                .appendQueryParameter("caller_is_syncadapter", "true").build();

        /**
         * The same names key the ParseObject fields read in the server constructor, so a change
         * here changes what is read from the server too.
         */
        public class ColumnNames {
            public static final String ID = "_id";
            public static final String OBJECT_ID = "object_id";
            public static final String IS_DIRTY = "is_dirty";
            public static final String IS_DELETED = "is_deleted";
            public static final String CREATED_AT = "createdAt";
            public static final String UPDATED_AT = "updatedAt";
            public static final String TIME = "time";
            public static final String LAT = "lat";
            public static final String LON = "lon";
            public static final String ACCURACY = "accuracy";
        }

        /**
         * TrackingFragment reads time, lat, lon and accuracy at positions 5 to 8.
         */
        public static String PROJECTION[] = {
                ColumnNames.ID,
                ColumnNames.IS_DIRTY,
                ColumnNames.IS_DELETED,
                ColumnNames.CREATED_AT,
                ColumnNames.UPDATED_AT,
                ColumnNames.TIME,
                ColumnNames.LAT,
                ColumnNames.LON,
                ColumnNames.ACCURACY,
                ColumnNames.OBJECT_ID
        };

        /**
         * A null id gives the URI ending in "/location/0"; an id of 42 gives one ending in
         * "/location/42".
         */
        public static Uri buildSingleItemContentUri(Long id) {
            return CONTENT_URI.buildUpon().appendPath(id == null ? "0" : id.toString()).build();
        }
    }
}
