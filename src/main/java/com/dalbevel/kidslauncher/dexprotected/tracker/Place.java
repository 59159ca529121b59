package com.dalbevel.kidslauncher.dexprotected.tracker;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.dalbevel.kidslauncher.content.DeviceState;
import com.dalbevel.kidslauncher.content.LauncherContentProvider;
import com.dalbevel.kidslauncher.dexprotected.utils.NPException;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named place on the tracking map: a row of the place table, synced as a Parse "Place".
 */
public class Place implements Parcelable {

    public static final String PARSE_ID_ALIAS = "placeId";
    public static final String KEY_DEVICE_ID = "deviceId";

    public static final Parcelable.Creator<Place> CREATOR = new Parcelable.Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel in) {
            return new Place(in);
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };

    public Long id = null;
    public String objectId;
    public Boolean isDirty = true;
    public Boolean isDeleted = false;
    public Long createdAt;
    public Long updatedAt;
    public Long localUpdatedAt;
    private double lat;
    private double lon;
    private String name;

    /**
     * The cursor must be queried with ContentDescription.PROJECTION.
     */
    public Place(Cursor c) {
        id = c.getLong(0);
        objectId = c.getString(1);
        isDirty = c.getInt(2) == 1;
        isDeleted = c.getInt(3) == 1;
        createdAt = c.getLong(4);
        updatedAt = c.getLong(5);
        localUpdatedAt = c.getLong(6);
        lat = c.getDouble(7);
        lon = c.getDouble(8);
        name = c.getString(9);
    }

    /**
     * A new place at point, not stored yet (no id).
     */
    public Place(LatLng point, String name) {
        lat = point.latitude;
        lon = point.longitude;
        this.name = name;
        createdAt = System.currentTimeMillis();
    }

    /**
     * The server copy; the local _id travels under PARSE_ID_ALIAS (0 when the server made it).
     */
    public Place(ParseObject parseObject) {
        id = parseObject.getLong(PARSE_ID_ALIAS);
        objectId = parseObject.getObjectId();
        isDirty = parseObject.getBoolean(ContentDescription.ColumnNames.IS_DIRTY);
        isDeleted = parseObject.getBoolean(ContentDescription.ColumnNames.IS_DELETED);
        createdAt = (parseObject.getCreatedAt() != null ? parseObject.getCreatedAt().getTime() : null);
        updatedAt = (parseObject.getUpdatedAt() != null ? parseObject.getUpdatedAt().getTime() : null);
        localUpdatedAt = parseObject.getLong(ContentDescription.ColumnNames.LOCAL_UPDATED_AT);
        lat = parseObject.getDouble(ContentDescription.ColumnNames.LAT);
        lon = parseObject.getDouble(ContentDescription.ColumnNames.LON);
        name = parseObject.getString(ContentDescription.ColumnNames.NAME);
    }

    /**
     * Reads in the order writeToParcel writes.
     */
    private Place(Parcel in) {
        id = in.readLong();
        objectId = in.readString();
        isDirty = in.readInt() == 1;
        isDeleted = in.readInt() == 1;
        createdAt = in.readLong();
        updatedAt = in.readLong();
        localUpdatedAt = in.readLong();
        lat = in.readDouble();
        lon = in.readDouble();
        name = in.readString();
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LatLng getPoint() {
        return new LatLng(lat, lon);
    }

    /**
     * Returns null when no visible row has this id.
     */
    public static Place get(Context context, Long id) {
        Place result = null;
        Cursor cursor = context.getContentResolver().query(ContentDescription.CONTENT_URI, ContentDescription.PROJECTION,
                ContentDescription.ColumnNames.ID + "=?", new String[]{id.toString()}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = new Place(cursor);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Rows that are dirty or were never uploaded, deleted ones included, as the JSON the upload
     * sends. Any error gives null.
     */
    public static JSONArray getDirtyObjects(Context context) {
        JSONArray result = new JSONArray();
        Cursor cursor = context.getContentResolver().query(ContentDescription.SYNC_ADAPTER_CONTENT_URI,
                ContentDescription.PROJECTION,
                ContentDescription.ColumnNames.IS_DIRTY + "=1 OR " + ContentDescription.ColumnNames.OBJECT_ID + " is null",
                null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Place place = new Place(cursor);
                    JSONObject item = new JSONObject();
                    item.put(PARSE_ID_ALIAS, place.id);
                    item.put("objectId", place.objectId);
                    item.put(ContentDescription.ColumnNames.IS_DIRTY, place.isDirty);
                    item.put(ContentDescription.ColumnNames.IS_DELETED, place.isDeleted);
                    item.put(ContentDescription.ColumnNames.CREATED_AT, place.createdAt);
                    item.put(ContentDescription.ColumnNames.UPDATED_AT, place.updatedAt);
                    item.put(ContentDescription.ColumnNames.LOCAL_UPDATED_AT, place.localUpdatedAt);
                    item.put(ContentDescription.ColumnNames.LAT, place.lat);
                    item.put(ContentDescription.ColumnNames.LON, place.lon);
                    item.put(ContentDescription.ColumnNames.NAME, place.name);
                    result.put(item);
                } while (cursor.moveToNext());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Stores a place changed on the server as a clean local row and adds the object, marked clean,
     * to parseObjects. A known id updates its row; otherwise a new row is inserted and its _id is
     * put on the object under PARSE_ID_ALIAS.
     */
    public static void saveUpdatedPlace(Context context, ParseObject parseObject, ArrayList<ParseObject> parseObjects) {
        Place place = new Place(parseObject);
        place.isDirty = false;

        if (place.id != null && place.id > 0) {
            int rows = context.getContentResolver().update(ContentDescription.CONTENT_URI, place.toContentValues(),
                    ContentDescription.ColumnNames.ID + "=?", new String[]{place.id.toString()});
            if (rows > 0) {
                parseObject.put(ContentDescription.ColumnNames.IS_DIRTY, false);
                parseObjects.add(parseObject);
            }
        } else {
            place.id = null;
            Uri uri = context.getContentResolver().insert(ContentDescription.CONTENT_URI, place.toContentValues());
            long newId = ContentUris.parseId(uri);
            if (newId > 0) {
                parseObject.put(PARSE_ID_ALIAS, newId);
                parseObject.put(ContentDescription.ColumnNames.IS_DIRTY, false);
                parseObjects.add(parseObject);
            }
        }
    }

    /**
     * Stores the place locally as dirty. When online it is also sent to Parse at once, and the
     * row is marked clean with the server's objectId once that save succeeds. Throws NPException
     * (before sending) when no Parse user is signed in.
     */
    public void saveToParse(final Context context, boolean isOnline) throws NPException {
        localUpdatedAt = System.currentTimeMillis();
        updatedAt = localUpdatedAt;
        saveLocal(context, true);
        if (isOnline) {
            final ParseObject parseObject = toParseObject(context);
            parseObject.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        objectId = parseObject.getObjectId();
                        updatedAt = parseObject.getUpdatedAt().getTime();
                        saveLocal(context, false);
                    } else {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Marks the place deleted (and dirty, so the next sync sends the deletion). When online the
     * deletion is sent to Parse at once and the row is removed once that save succeeds. Throws
     * NPException (before sending) when no Parse user is signed in.
     */
    public void deleteFromParse(final Context context, boolean isOnline) throws NPException {
        isDeleted = true;
        localUpdatedAt = System.currentTimeMillis();
        updatedAt = localUpdatedAt;
        saveLocal(context, true);
        if (isOnline) {
            ParseObject parseObject = toParseObject(context);
            parseObject.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        context.getContentResolver().delete(ContentDescription.SYNC_ADAPTER_CONTENT_URI,
                                ContentDescription.ColumnNames.ID + "=?", new String[]{id.toString()});
                    } else {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Updates the row by id, or inserts it (taking the new id) when there is none yet.
     */
    private void saveLocal(Context context, boolean isDirty) {
        this.isDirty = isDirty;
        int rows = 0;
        if (id != null) {
            rows = context.getContentResolver().update(ContentDescription.CONTENT_URI, toContentValues(),
                    ContentDescription.ColumnNames.ID + "=?", new String[]{id.toString()});
        }
        if (rows == 0) {
            Uri uri = context.getContentResolver().insert(ContentDescription.CONTENT_URI, toContentValues());
            id = ContentUris.parseId(uri);
        }
    }

    /**
     * The object to send, readable and writable by the signed-in user only, pointing at this
     * device's state under deviceId.
     */
    private ParseObject toParseObject(Context context) throws NPException {
        ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser == null) {
            throw new NPException("Parse User is null");
        }
        ParseObject parseObject = new ParseObject("Place");
        if (objectId != null) {
            parseObject.setObjectId(objectId);
        }
        parseObject.put(PARSE_ID_ALIAS, id);
        parseObject.put(ContentDescription.ColumnNames.IS_DIRTY, false);
        parseObject.put(ContentDescription.ColumnNames.IS_DELETED, isDeleted);
        parseObject.put(ContentDescription.ColumnNames.LOCAL_UPDATED_AT, localUpdatedAt);
        parseObject.put(ContentDescription.ColumnNames.LAT, lat);
        parseObject.put(ContentDescription.ColumnNames.LON, lon);
        if (name != null) {
            parseObject.put(ContentDescription.ColumnNames.NAME, name);
        }
        ParseACL acl = new ParseACL();
        acl.setReadAccess(currentUser, true);
        acl.setWriteAccess(currentUser, true);
        parseObject.setACL(acl);
        parseObject.put(KEY_DEVICE_ID, DeviceState.getInstance(context).toParseObject(context, (ParseACL) null));
        return parseObject;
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
        values.put(ContentDescription.ColumnNames.IS_DIRTY, isDirty ? 1 : 0);
        values.put(ContentDescription.ColumnNames.IS_DELETED, isDeleted ? 1 : 0);
        values.put(ContentDescription.ColumnNames.CREATED_AT, createdAt);
        values.put(ContentDescription.ColumnNames.UPDATED_AT, updatedAt);
        values.put(ContentDescription.ColumnNames.LOCAL_UPDATED_AT, localUpdatedAt);
        values.put(ContentDescription.ColumnNames.LAT, lat);
        values.put(ContentDescription.ColumnNames.LON, lon);
        values.put(ContentDescription.ColumnNames.NAME, name);
        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(objectId);
        dest.writeInt(isDirty ? 1 : 0);
        dest.writeInt(isDeleted ? 1 : 0);
        dest.writeLong(createdAt);
        dest.writeLong(updatedAt);
        dest.writeLong(localUpdatedAt);
        dest.writeDouble(lat);
        dest.writeDouble(lon);
        dest.writeString(name);
    }

    public static class ContentDescription {

        public static final String NAME = "place";
        public static final String PATH = NAME;

        public static Uri CONTENT_URI = LauncherContentProvider.BASE_URI.buildUpon().appendPath(PATH).build();
        /**
         * Same path with caller_is_syncadapter=true, which also sees rows marked deleted.
         */
        public static Uri SYNC_ADAPTER_CONTENT_URI = LauncherContentProvider.BASE_URI.buildUpon().appendPath(PATH)
                .appendQueryParameter("caller_is_syncadapter", "true").build();

        public class ColumnNames {
            public static final String ID = "_id";
            public static final String OBJECT_ID = "object_id";
            public static final String IS_DIRTY = "is_dirty";
            public static final String IS_DELETED = "is_deleted";
            public static final String CREATED_AT = "createdAt";
            public static final String UPDATED_AT = "updatedAt";
            public static final String LOCAL_UPDATED_AT = "localUpdatedAt";
            public static final String LAT = "lat";
            public static final String LON = "lon";
            public static final String NAME = "name";
        }

        /**
         * Place(Cursor) reads by these positions.
         */
        public static String PROJECTION[] = {
                ColumnNames.ID,
                ColumnNames.OBJECT_ID,
                ColumnNames.IS_DIRTY,
                ColumnNames.IS_DELETED,
                ColumnNames.CREATED_AT,
                ColumnNames.UPDATED_AT,
                ColumnNames.LOCAL_UPDATED_AT,
                ColumnNames.LAT,
                ColumnNames.LON,
                ColumnNames.NAME
        };

        public static Uri buildSingleItemContentUri(Long id) {
            return CONTENT_URI.buildUpon().appendPath(id == null ? "0" : id.toString()).build();
        }
    }
}
