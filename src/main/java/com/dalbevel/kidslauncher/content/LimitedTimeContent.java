/*
 * Holds one piece of content whose use is limited by separate weekday and weekend rules. Each rule
 * has a daily allowance in minutes and a start-to-end window in minutes since midnight, and each
 * is switched on by its own flag. The same fields move between SQLite rows (read from a Cursor,
 * written as ContentValues), Parse cloud objects, Parcels and JSON, all keyed by the ColumnNames
 * constants. Subclasses supply the column index map, the Parse class name and id key, their extra
 * Parse fields, and the actual insert and update. Saving writes locally first; when online it then
 * pushes a Parse copy and, once the server answers, stores its updatedAt with the dirty flag
 * passed as false.
 */
package com.dalbevel.kidslauncher.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.Time;
import android.widget.Toast;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.dexprotected.utils.NPException;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every constructor, writeToParcel, toContentValues, toParseObject and cursorToJSON handle the
 * same field list, so a new field must be added to all of them, and the Parcel read order must
 * stay identical to the write order.
 */
public abstract class LimitedTimeContent implements Parcelable {
    /**
     * Code of the error that saveToParse raises itself when objectId is missing. Any error
     * carrying this code has its own message shown; other codes get the generic failure text.
     */
    private static final int SAVE_ERROR_CODE = 123;

    /**
     * Allowances are minutes per day. The TIME_FROM and TIME_TO values are minutes since midnight,
     * because getTimeInMinutesTillBlock splits them by 60 into hour and minute: 780 is 13:00, 1260
     * is 21:00 and 600 is 10:00.
     */
    public static final int WEEKDAY_ALLOWED_TIME = 120;
    public static final int WEEKDAY_TIME_FROM = 780;
    public static final int WEEKDAY_TIME_TO = 1260;
    public static final int WEEKEND_ALLOWED_TIME = 120;
    public static final int WEEKEND_TIME_FROM = 600;
    public static final int WEEKEND_TIME_TO = 1260;
    /**
     * Minutes in a whole day (24 × 60). getDuration returns it when no allowance is switched on.
     */
    public static final int DAY = 1440;

    /**
     * Local row id. While it is null, save and saveSync insert instead of trying an update first.
     */
    public Long id = null;
    /**
     * Parse object id. When it is null, saveToParse reports failure without any network call.
     */
    public String objectId;

    /**
     * Starts true, but toParseObject always sends false to Parse whatever this holds.
     */
    public Boolean isDirty = true;
    public Boolean isDeleted = false;
    
    public Long createdAt = null;
    public Long updatedAt = null;
    public Long localUpdatedAt = null;
    public Boolean isBlocked = false;
    /**
     * When null, getUdBlockText falls back to a string resource, and toParseObject leaves the key
     * out.
     */
    public String udBlockText;
    
    
    /*
    Weekdays params
     */
    protected Boolean isWeekdayAllowed = false;
    /**
     * isWeekdayAllowed turns on the daily allowance and isWeekdayCanRun turns on the from/to
     * window. The two are independent, and either one alone makes isLimited true.
     */
    protected Integer weekdayAllowedTime = WEEKDAY_ALLOWED_TIME;
    protected Integer weekdayTimeFrom = WEEKDAY_TIME_FROM;
    protected Integer weekdayTimeTo = WEEKDAY_TIME_TO;
    protected Boolean isWeekdayCanRun = false;

    
    /*
    Weekend params
     */
    protected Boolean isWeekendAllowed = false;
    /**
     * Weekend counterpart of the weekday fields above, with the same meaning and units.
     */
    protected Integer weekendAllowedTime = WEEKEND_ALLOWED_TIME;
    protected Integer weekendTimeFrom = WEEKEND_TIME_FROM;
    protected Integer weekendTimeTo = WEEKEND_TIME_TO;
    protected Boolean isWeekendCanRun = false;
    
    
    /**
     * One Time instance shared by every object and thread. canRunInTime reads its hour and minute
     * as they stand, so the caller must have set it to the moment being checked.
     */
    protected static final Time mCurrentTime = new Time();
    

    /**
     * The setters repeat the field initializers, so a new object has both allowances and both
     * windows switched off, with the default minutes kept ready.
     */
    public LimitedTimeContent() {
        setIsWeekdayAllowed(false);
        setWeekdayAllowedTime(WEEKDAY_ALLOWED_TIME);
        setWeekdayTimeFrom(WEEKDAY_TIME_FROM);
        setWeekdayTimeTo(WEEKDAY_TIME_TO);
        setIsWeekdayCanRun(false);

        setIsWeekendAllowed(false);
        setWeekendAllowedTime(WEEKEND_ALLOWED_TIME);
        setWeekendTimeFrom(WEEKEND_TIME_FROM);
        setWeekendTimeTo(WEEKEND_TIME_TO);
        setIsWeekendCanRun(false);
    }

    /**
     * Maps each ColumnNames key to its column index in the subclass's cursor. The Cursor
     * constructor calls it while the object is still being built, so it must not rely on subclass
     * instance fields.
     */
    public abstract HashMap<String, Integer> getIndexes();
    
    /**
     * Expects the cursor to be already positioned on a row. Every key read here must be present in
     * getIndexes, or unboxing the missing index throws.
     */
    public LimitedTimeContent(Cursor c) {
        id = c.getLong(getIndexes().get(ColumnNames.ID));
        objectId = c.getString(getIndexes().get(ColumnNames.OBJECT_ID));

        // Flags are stored as integers; only 1 counts as true, matching the 1/0 written by
        // toContentValues.
        isDirty = (c.getInt(getIndexes().get(ColumnNames.IS_DIRTY)) == 1);
        isDeleted = (c.getInt(getIndexes().get(ColumnNames.IS_DELETED)) == 1);
        
        createdAt = c.getLong(getIndexes().get(ColumnNames.CREATED_AT));
        updatedAt = c.getLong(getIndexes().get(ColumnNames.UPDATED_AT));
        localUpdatedAt = c.getLong(getIndexes().get(ColumnNames.LOCAL_UPDATED_AT));
        isBlocked = (c.getInt(getIndexes().get(ColumnNames.IS_BLOCKED)) == 1);
        udBlockText = c.getString(getIndexes().get(ColumnNames.UD_BLOCK_TEXT));

        isWeekdayAllowed = (c.getInt(getIndexes().get(ColumnNames.IS_WEEKDAY_ALLOWED)) == 1);
        weekdayAllowedTime = c.getInt(getIndexes().get(ColumnNames.WEEKDAY_ALLOWED_TIME));
        weekdayTimeFrom = c.getInt(getIndexes().get(ColumnNames.WEEKDAY_TIME_FROM));
        weekdayTimeTo = c.getInt(getIndexes().get(ColumnNames.WEEKDAY_TIME_TO));
        isWeekdayCanRun = (c.getInt(getIndexes().get(ColumnNames.WEEKDAY_CAN_RUN)) == 1);
        
        isWeekendAllowed = (c.getInt(getIndexes().get(ColumnNames.IS_WEEKEND_ALLOWED)) == 1);
        weekendAllowedTime = c.getInt(getIndexes().get(ColumnNames.WEEKEND_ALLOWED_TIME));
        weekendTimeFrom = c.getInt(getIndexes().get(ColumnNames.WEEKEND_TIME_FROM));
        weekendTimeTo = c.getInt(getIndexes().get(ColumnNames.WEEKEND_TIME_TO));
        isWeekendCanRun = (c.getInt(getIndexes().get(ColumnNames.WEEKEND_CAN_RUN)) == 1);
    }
    
    /**
     * Keys shared by the SQLite columns, the Parse fields and the JSON built by cursorToJSON, so
     * renaming one changes all three stores.
     */
    public class ColumnNames {
        /**
         * "_id" is the name Android cursor adapters expect for the row id column.
         */
        public static final String ID = "_id";
        public static final String OBJECT_ID = "objectId";
        public static final String CREATED_AT = "createdAt";
        public static final String UPDATED_AT = "updatedAt";
        public static final String LOCAL_UPDATED_AT = "localUpdatedAt";

        public static final String IS_DIRTY = "is_dirty";
        public static final String IS_DELETED = "is_deleted";

        public static final String IS_BLOCKED = "is_blocked";
        public static final String UD_BLOCK_TEXT = "ud_block_text";
        public static final String IS_WEEKDAY_ALLOWED = "is_weekday_allowed";
        public static final String WEEKDAY_ALLOWED_TIME = "weekday_allowed_time";
        public static final String WEEKDAY_TIME_FROM = "weekday_time_from";
        public static final String WEEKDAY_TIME_TO = "weekday_time_to";
        public static final String WEEKDAY_CAN_RUN = "weekday_can_run";
        public static final String IS_WEEKEND_ALLOWED = "is_weekend_allowed";
        public static final String WEEKEND_ALLOWED_TIME = "weekend_allowed_time";
        public static final String WEEKEND_TIME_FROM = "weekend_time_from";
        public static final String WEEKEND_TIME_TO = "weekend_time_to";
        public static final String WEEKEND_CAN_RUN = "weekend_can_run";
    }
    
    /**
     * Rebuilds the object from a Parse copy. The local id comes back from the subclass's alias
     * key, the same key toParseObject writes it under.
     */
    public LimitedTimeContent(ParseObject parseObject) {
        id = parseObject.getLong(getParseIdAlias());
        objectId = parseObject.getObjectId();

        // Server timestamps stay null when the object has never been saved to Parse, instead of
        // becoming 0.
        createdAt = (parseObject.getCreatedAt() != null ? parseObject.getCreatedAt().getTime() : null);
        updatedAt = (parseObject.getUpdatedAt() != null ? parseObject.getUpdatedAt().getTime() : null);
        
        isDirty = parseObject.getBoolean(ColumnNames.IS_DIRTY);
        isDeleted = parseObject.getBoolean(ColumnNames.IS_DELETED);
        localUpdatedAt = parseObject.getLong(ColumnNames.LOCAL_UPDATED_AT);
        isBlocked = parseObject.getBoolean(ColumnNames.IS_BLOCKED);
        udBlockText = parseObject.getString(ColumnNames.UD_BLOCK_TEXT);

        isWeekdayAllowed = parseObject.getBoolean(ColumnNames.IS_WEEKDAY_ALLOWED);
        weekdayAllowedTime = parseObject.getInt(ColumnNames.WEEKDAY_ALLOWED_TIME);
        weekdayTimeFrom = parseObject.getInt(ColumnNames.WEEKDAY_TIME_FROM);
        weekdayTimeTo = parseObject.getInt(ColumnNames.WEEKDAY_TIME_TO);
        isWeekdayCanRun = parseObject.getBoolean(ColumnNames.WEEKDAY_CAN_RUN);

        isWeekendAllowed = parseObject.getBoolean(ColumnNames.IS_WEEKEND_ALLOWED);
        weekendAllowedTime = parseObject.getInt(ColumnNames.WEEKEND_ALLOWED_TIME);
        weekendTimeFrom = parseObject.getInt(ColumnNames.WEEKEND_TIME_FROM);
        weekendTimeTo = parseObject.getInt(ColumnNames.WEEKEND_TIME_TO);
        isWeekendCanRun = parseObject.getBoolean(ColumnNames.WEEKEND_CAN_RUN);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any mismatch shifts every later
     * value.
     */
    public LimitedTimeContent(Parcel p) {
        // Uses readValue so the nullable Long fields keep null, since writeToParcel wrote them
        // with writeValue.
        id = (Long) p.readValue(Long.class.getClassLoader());
        objectId = p.readString();

        createdAt = (Long) p.readValue(Long.class.getClassLoader());
        updatedAt = (Long) p.readValue(Long.class.getClassLoader());
        localUpdatedAt = (Long) p.readValue(Long.class.getClassLoader());
        
        // The order is isBlocked, isDeleted, isDirty, matching writeToParcel rather than the field
        // declaration order.
        isBlocked = (p.readInt() == 1);
        isDeleted = (p.readInt() == 1);
        isDirty = (p.readInt() == 1);
        udBlockText = p.readString();
        isWeekdayAllowed = (p.readInt() == 1);
        weekdayAllowedTime = p.readInt();
        weekdayTimeFrom = p.readInt();
        weekdayTimeTo = p.readInt();
        isWeekdayCanRun = (p.readInt() == 1);
        isWeekendAllowed = (p.readInt() == 1);
        weekendAllowedTime = p.readInt();
        weekendTimeFrom = p.readInt();
        weekendTimeTo = p.readInt();
        isWeekendCanRun = (p.readInt() == 1);
    }

    /**
     * Builds a JSON object from the current cursor row using the caller's index map. The local _id
     * is not included, and flags become JSON booleans.
     */
    protected static JSONObject cursorToJSON(Cursor cursor, HashMap<String, Integer> indexes) throws JSONException {
        JSONObject item = new JSONObject();
        item.put(ColumnNames.OBJECT_ID, cursor.getString(indexes.get(ColumnNames.OBJECT_ID)));
        item.put(ColumnNames.IS_DIRTY, cursor.getInt(indexes.get(ColumnNames.IS_DIRTY)) == 1);
        item.put(ColumnNames.IS_DELETED, cursor.getInt(indexes.get(ColumnNames.IS_DELETED)) == 1);
        item.put(ColumnNames.CREATED_AT, cursor.getLong(indexes.get(ColumnNames.CREATED_AT)));
        item.put(ColumnNames.UPDATED_AT, cursor.getLong(indexes.get(ColumnNames.UPDATED_AT)));
        item.put(ColumnNames.LOCAL_UPDATED_AT, cursor.getLong(indexes.get(ColumnNames.LOCAL_UPDATED_AT)));
        item.put(ColumnNames.IS_BLOCKED, cursor.getInt(indexes.get(ColumnNames.IS_BLOCKED)) == 1);
        item.put(ColumnNames.UD_BLOCK_TEXT, cursor.getString(indexes.get(ColumnNames.UD_BLOCK_TEXT)));

        item.put(ColumnNames.IS_WEEKDAY_ALLOWED, cursor.getInt(indexes.get(ColumnNames.IS_WEEKDAY_ALLOWED)) == 1);
        item.put(ColumnNames.WEEKDAY_ALLOWED_TIME, cursor.getInt(indexes.get(ColumnNames.WEEKDAY_ALLOWED_TIME)));
        item.put(ColumnNames.WEEKDAY_TIME_FROM, cursor.getInt(indexes.get(ColumnNames.WEEKDAY_TIME_FROM)));
        item.put(ColumnNames.WEEKDAY_TIME_TO, cursor.getInt(indexes.get(ColumnNames.WEEKDAY_TIME_TO)));
        item.put(ColumnNames.WEEKDAY_CAN_RUN, cursor.getInt(indexes.get(ColumnNames.WEEKDAY_CAN_RUN)) == 1);

        item.put(ColumnNames.IS_WEEKEND_ALLOWED, cursor.getInt(indexes.get(ColumnNames.IS_WEEKEND_ALLOWED)) == 1);
        item.put(ColumnNames.WEEKEND_ALLOWED_TIME, cursor.getInt(indexes.get(ColumnNames.WEEKEND_ALLOWED_TIME)));
        item.put(ColumnNames.WEEKEND_TIME_FROM, cursor.getInt(indexes.get(ColumnNames.WEEKEND_TIME_FROM)));
        item.put(ColumnNames.WEEKEND_TIME_TO, cursor.getInt(indexes.get(ColumnNames.WEEKEND_TIME_TO)));
        item.put(ColumnNames.WEEKEND_CAN_RUN, cursor.getInt(indexes.get(ColumnNames.WEEKEND_CAN_RUN)) == 1);
        return item;
    }

    /**
     * Parse key under which the local id is stored and read back.
     */
    public abstract String getParseIdAlias();
    /**
     * Subclass hook called at the end of the public toParseObject to add its own fields to the
     * same object. The returned value is ignored there.
     */
    protected abstract ParseObject toParseObject(Context context, ParseObject parseObject) throws NPException;

    /**
     * Called by save and saveSync when there is no id, or when update changed no row.
     */
    public abstract Uri insert(Context context, boolean isDirty, boolean updateObjectId);
    /**
     * Must return the number of rows changed; 0 makes save and saveSync fall back to insert.
     */
    public abstract int update(Context context, boolean isDirty, boolean updateObjectId);
    /**
     * Parse class name for the object that toParseObject creates.
     */
    public abstract String getObjectName();

    /**
     * Throws NPException before anything is sent when there is no Parse user. The local dirty save
     * has already been started by then.
     */
    public void saveToParse(final Context context, boolean isOnline) throws NPException {
        if (isOnline) {
            // save in db
            this.save(context, true);
            // The cast selects the ParseACL overload; a bare null would match both toParseObject
            // methods and not compile. A null ACL gives the current user read and write access.
            final ParseObject parseObject = this.toParseObject(context, (ParseACL) null);

            SaveCallback callback = new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e != null) {
                        // Example: the missing-objectId error below carries code 123, so its
                        // message, the same failure string, is shown as the toast.
                        Toast.makeText(context, SAVE_ERROR_CODE == e.getCode() ? e.getMessage()
                                : context.getString(R.string.unsuccessfully_saved), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(context, context.getString(R.string.successfully_saved), Toast.LENGTH_SHORT).show();
                        // Copies the server's timestamp into this object, then stores it locally
                        // with isDirty false, marking the row as in sync.
                        if (parseObject.getUpdatedAt() != null) {
                            updatedAt = parseObject.getUpdatedAt().getTime();
                            save(context, false);
                        }
                    }
                }
            };
            // Without an objectId nothing is sent; the callback runs at once on the caller's
            // thread with a failure.
            if (parseObject.getObjectId() == null) {
                callback.done(new ParseException(SAVE_ERROR_CODE, context.getResources().getString(R.string.unsuccessfully_saved)));
            } else {
                parseObject.saveInBackground(callback);
            }
        } else {
            // save only in local db
            this.save(context, true);
        }
    }

    /**
     * Returns at once; the write runs on its own low-priority thread, so the row may not be
     * written yet when this returns. Use saveSync when the result must be visible right after.
     */
    public void save(final Context context, final boolean isDirty) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (id != null) {
                    int affectedRows = update(context, isDirty, false);
                    // An id with no matching row, for example one deleted meanwhile, is written
                    // again through insert.
                    if (affectedRows == 0) {
                        insert(context, isDirty, false);
                    }
                } else {
                    insert(context, isDirty, false);
                }
            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Builds a fresh ParseObject from these fields, with the local id under the subclass alias and
     * the existing objectId so that Parse updates rather than creates.
     */
    public ParseObject toParseObject(Context context, ParseACL defaultAcl) throws NPException {
        ParseObject parseObject = new ParseObject(getObjectName());
        parseObject.put(getParseIdAlias(), this.id);
        parseObject.setObjectId(this.objectId);

        parseObject.put(ColumnNames.IS_DELETED, this.isDeleted);
        // The server copy is always clean, whatever the local flag says.
        parseObject.put(ColumnNames.IS_DIRTY, false);

        parseObject.put(ColumnNames.IS_BLOCKED, this.isBlocked);
        // A null block text is left out, so no null is put for this key.
        if(this.udBlockText != null) {
            parseObject.put(ColumnNames.UD_BLOCK_TEXT, this.udBlockText);
        }
        parseObject.put(ColumnNames.LOCAL_UPDATED_AT, this.localUpdatedAt);

        parseObject.put(ColumnNames.IS_WEEKDAY_ALLOWED, isWeekdayAllowed);
        parseObject.put(ColumnNames.WEEKDAY_ALLOWED_TIME, weekdayAllowedTime);
        parseObject.put(ColumnNames.WEEKDAY_TIME_FROM, weekdayTimeFrom);
        parseObject.put(ColumnNames.WEEKDAY_TIME_TO, weekdayTimeTo);
        parseObject.put(ColumnNames.WEEKDAY_CAN_RUN, isWeekdayCanRun);

        parseObject.put(ColumnNames.IS_WEEKEND_ALLOWED, isWeekendAllowed);
        parseObject.put(ColumnNames.WEEKEND_ALLOWED_TIME, weekendAllowedTime);
        parseObject.put(ColumnNames.WEEKEND_TIME_FROM, weekendTimeFrom);
        parseObject.put(ColumnNames.WEEKEND_TIME_TO, weekendTimeTo);
        parseObject.put(ColumnNames.WEEKEND_CAN_RUN, isWeekendCanRun);
    
        // Cleared on every push of this object.
        parseObject.put("isRemovedFromRemoteControl", false);
        
        // An ACL passed in wins; otherwise access is limited to the signed-in user's read and
        // write.
        if (defaultAcl != null) {
            parseObject.setACL(defaultAcl);
        } else {
            ParseACL acl = new ParseACL();
            ParseUser currentUser = ParseUser.getCurrentUser();
            if (currentUser != null) {
                acl.setReadAccess(currentUser, true);
                acl.setWriteAccess(currentUser, true);
                parseObject.setACL(acl);
            } else {
                // Thrown before the subclass hook runs, so no partial object is returned.
                throw new NPException("Parse User is null");
            }
        }
    
        // Lets the subclass add its own fields to the same object before it is returned.
        toParseObject(context, parseObject);
    
        return parseObject;
    }

    /**
     * Custom lock text when set; otherwise the app's default lock text from resources.
     */
    public String getUdBlockText(Context context) {
        return (udBlockText != null ? udBlockText : context.getString(R.string.lock_text_content));
    }

    /**
     * Example: weekday allowance on with 120 minutes gives 120; allowance off gives 1440, a whole
     * day.
     */
    public int getDuration(boolean isWeekend) {
        boolean isWeekendLimit = (isWeekend ? isWeekendAllowed : isWeekdayAllowed);
        return (isWeekendLimit ? (isWeekend ? weekendAllowedTime : weekdayAllowedTime) : DAY);
    }

    /**
     * True when any of the four flags is on, weekday or weekend, allowance or window.
     */
    public boolean isLimited() {
        return (getIsWeekdayAllowed() || getIsWeekendAllowed() || getIsWeekdayCanRun() ||getIsWeekendCanRun());
    }

    /**
     * Chooses the weekend or weekday allowance flag; the allowance minutes are not checked.
     */
    public boolean isAllowedTime(boolean isWeekend) {
        return (isWeekend ? getIsWeekendAllowed() : getIsWeekdayAllowed());
    }

    /**
     * Chooses the weekend or weekday window flag; the current time is not checked here.
     */
    public boolean isCanRunInTime(boolean isWeekend) {
        return (isWeekend ? getIsWeekendCanRun() : getIsWeekdayCanRun());
    }

    /**
     * spentTime is in minutes, like the allowance. Example: allowance 120, spent 100, window
     * 13:00–21:00, now 19:30: the allowance leaves 20 minutes and the window 90, so the result is
     * 20.
     */
    public long getTimeInMinutesTillBlock(boolean isWeekend, int spentTime) {
        // Minutes left until either the daily allowance or the allowed time window runs out;
        // Long.MAX_VALUE when no limit is set, 0 before the window starts.
        final int allowedTime = getDuration(isWeekend);
        final int timeTo = getTimeTo(isWeekend);
        final int timeFrom = getTimeFrom(isWeekend);
        // Holds milliseconds until the conversion at the end, despite its name.
        long minutesToBlock = Long.MAX_VALUE;

        if (isAllowedTime(isWeekend) || isCanRunInTime(isWeekend)) {

            if (isAllowedTime(isWeekend)) {
                // Example: 120 − 45 = 75 minutes, which is 4,500,000 ms. A spent time above the
                // allowance gives a negative value and a result of 0.
                minutesToBlock = (allowedTime - spentTime) * 60 * 1000;
            }

            if (isCanRunInTime(isWeekend)) {
                long canRunInMillis = Long.MAX_VALUE;

                // Starts from the current moment and only the hour and minute are replaced, so
                // seconds and milliseconds stay those of now.
                Calendar calendarFrom = Calendar.getInstance();
                calendarFrom.set(Calendar.HOUR_OF_DAY, timeFrom / 60);
                calendarFrom.set(Calendar.MINUTE, timeFrom % 60);
                // A window that runs over midnight (22:00 to 06:00) and has not opened yet today
                // is the one that opened yesterday, so at 05:00 it is open.
                if (timeTo < timeFrom && calendarFrom.getTimeInMillis() > System.currentTimeMillis()) {
                    calendarFrom.add(Calendar.DAY_OF_MONTH, -1);
                }

                // Before the window opens, no time is left at all, whatever allowance remains.
                if (calendarFrom.getTimeInMillis() > System.currentTimeMillis()) {
                    return 0;
                }

                Calendar calendarTo = Calendar.getInstance();
                calendarTo.set(Calendar.HOUR_OF_DAY, timeTo / 60);
                calendarTo.set(Calendar.MINUTE, timeTo % 60);
                // A window's end lies after its start, so at 23:00 the window above ends at 06:00
                // tomorrow.
                if (calendarTo.before(calendarFrom)) {
                    calendarTo.add(Calendar.DAY_OF_MONTH, 1);
                }
                // Measured from now to the end of the window. After the window closes this is
                // negative and ends up as 0.
                canRunInMillis = calendarTo.getTimeInMillis() - System.currentTimeMillis();

                // Whichever limit runs out first decides; with only the window flag on, the window
                // always wins over Long.MAX_VALUE.
                if (canRunInMillis < minutesToBlock) {
                    minutesToBlock = canRunInMillis;
                }
            }

            if (minutesToBlock > 0) {
                // Truncates to whole minutes: 4,530,000 ms becomes 75, not 76.
                minutesToBlock = (int) ((minutesToBlock / 1000.0) / 60.0);
            } else {
                minutesToBlock = 0;
            }
        }

        // When neither flag is on, Long.MAX_VALUE comes back unconverted.
        return minutesToBlock;
    }
    
    /**
     * Synchronous save on the caller's thread, marking the row dirty.
     */
    public void saveSync(Context context) {
        saveSync(context, true);
    }
    
    /**
     * Background save marking the row dirty, as used for local edits.
     */
    public void save(Context context) {
        save(context, true);
    }

    /**
     * Same update-then-insert order as save, but on the caller's thread, so the row is written
     * when this returns.
     */
    public void saveSync(Context context, boolean isDirty) {
        if (id != null) {
            int affectedRows = update(context, isDirty, false);
            if (affectedRows == 0) {
                insert(context, isDirty, false);
            }
        } else {
            insert(context, isDirty, false);
        }
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        // Nullable Longs use writeValue so null survives; the Parcel constructor reads them with
        // readValue.
        p.writeValue(id);
        p.writeString(objectId);

        p.writeValue(createdAt);
        p.writeValue(updatedAt);
        p.writeValue(localUpdatedAt);
        
        // The Boolean and Integer fields are unboxed here, so none of them may be null when an
        // object is parcelled.
        p.writeInt(this.isBlocked ? 1 : 0);
        p.writeInt(isDeleted ? 1 : 0);
        p.writeInt(isDirty ? 1 : 0);
        p.writeString(this.udBlockText);
        
        p.writeInt(isWeekdayAllowed ? 1 : 0);
        p.writeInt(weekdayAllowedTime);
        p.writeInt(weekdayTimeFrom);
        p.writeInt(weekdayTimeTo);
        p.writeInt(isWeekdayCanRun ? 1 : 0);

        p.writeInt(isWeekendAllowed ? 1 : 0);
        p.writeInt(weekendAllowedTime);
        p.writeInt(weekendTimeFrom);
        p.writeInt(weekendTimeTo);
        p.writeInt(isWeekendCanRun ? 1 : 0);
    }



    /**
     * objectId is written only when updateObjectId is set; otherwise the key is left out, so an update
     * keeps the stored value.
     */
    public ContentValues toContentValues(boolean updateObjectId) {
        ContentValues cv = new ContentValues();
        // A null id is put as a null value, not left out.
        cv.put(ColumnNames.ID, this.id);
        if (updateObjectId) {
            if (this.objectId != null) {
                cv.put(ColumnNames.OBJECT_ID, this.objectId);
            } else {
                cv.putNull(ColumnNames.OBJECT_ID);
            }
        }
        // Flags are stored as 1 or 0, which the Cursor constructor and cursorToJSON read back by
        // comparing with 1.
        cv.put(ColumnNames.IS_DIRTY, this.isDirty ? 1 : 0);
        cv.put(ColumnNames.IS_DELETED, this.isDeleted ? 1 : 0);

        cv.put(ColumnNames.CREATED_AT, this.createdAt);
        cv.put(ColumnNames.UPDATED_AT, this.updatedAt);
        cv.put(ColumnNames.LOCAL_UPDATED_AT, this.localUpdatedAt);
        cv.put(ColumnNames.IS_BLOCKED, this.isBlocked ? 1 : 0);
        cv.put(ColumnNames.UD_BLOCK_TEXT, this.udBlockText);

        cv.put(ColumnNames.IS_WEEKDAY_ALLOWED, isWeekdayAllowed ? 1 : 0);
        cv.put(ColumnNames.WEEKDAY_ALLOWED_TIME, weekdayAllowedTime);
        cv.put(ColumnNames.WEEKDAY_TIME_FROM, weekdayTimeFrom);
        cv.put(ColumnNames.WEEKDAY_TIME_TO, weekdayTimeTo);
        cv.put(ColumnNames.WEEKDAY_CAN_RUN, isWeekdayCanRun ? 1 : 0);

        cv.put(ColumnNames.IS_WEEKEND_ALLOWED, isWeekendAllowed ? 1 : 0);
        cv.put(ColumnNames.WEEKEND_ALLOWED_TIME, weekendAllowedTime);
        cv.put(ColumnNames.WEEKEND_TIME_FROM, weekendTimeFrom);
        cv.put(ColumnNames.WEEKEND_TIME_TO, weekendTimeTo);
        cv.put(ColumnNames.WEEKEND_CAN_RUN, isWeekendCanRun ? 1 : 0);

        return cv;
    }

    /**
     * With the window flag off, any time is allowed. The check uses the shared mCurrentTime, not
     * the system clock.
     */
    public boolean canRunInTime(boolean isWeekend) {
        boolean result = true;
        boolean isCanRun = isWeekend ? isWeekendCanRun : isWeekdayCanRun;
        if (isCanRun) {
            // Check that we can run at this time
            int curTime = mCurrentTime.hour * 60 + mCurrentTime.minute;
            int from = isWeekend ? weekendTimeFrom : weekdayTimeFrom;
            int to = isWeekend ? weekendTimeTo : weekdayTimeTo;
            // Example of a window running over midnight, from 1320 (22:00) to 360 (06:00): 300
            // (05:00) passes because 300 < 360, and 720 (12:00) fails. When from equals to,
            // neither branch holds and the whole day is blocked.
            result = (to > from && curTime >= from && curTime < to) || (to < from && (curTime < to || curTime >= from));
        }
        return result;
    }

    /**
     * Returns the weekend or weekday window start, unboxed, so a null field throws here.
     */
    public int getTimeFrom(boolean isWeekend) {
        return isWeekend ? getWeekendTimeFrom() : getWeekdayTimeFrom();
    }

    public Integer getWeekendTimeFrom() {
        return weekendTimeFrom;
    }

    public void setWeekendTimeFrom(Integer weekendTimeFrom) {
        this.weekendTimeFrom = weekendTimeFrom;
    }

    public Integer getWeekdayTimeFrom() {
        return weekdayTimeFrom;
    }

    public void setWeekdayTimeFrom(Integer weekdayTimeFrom) {
        this.weekdayTimeFrom = weekdayTimeFrom;
    }

    /**
     * Returns the weekend or weekday window end, unboxed, so a null field throws here.
     */
    public int getTimeTo(boolean isWeekend) {
        return isWeekend ? getWeekendTimeTo() : getWeekdayTimeTo();
    }

    public Integer getWeekendTimeTo() {
        return weekendTimeTo;
    }

    public void setWeekendTimeTo(Integer weekendTimeTo) {
        this.weekendTimeTo = weekendTimeTo;
    }

    public Integer getWeekdayTimeTo() {
        return weekdayTimeTo;
    }

    public void setWeekdayTimeTo(Integer weekdayTimeTo) {
        this.weekdayTimeTo = weekdayTimeTo;
    }

    public int getWeekdayAllowedTime() {
        return weekdayAllowedTime;
    }

    public void setWeekdayAllowedTime(int weekdayAllowedTime) {
        this.weekdayAllowedTime = weekdayAllowedTime;
    }

    public Integer getWeekendAllowedTime() {
        return weekendAllowedTime;
    }

    public void setWeekendAllowedTime(Integer weekendAllowedTime) {
        this.weekendAllowedTime = weekendAllowedTime;
    }

    public Boolean getIsWeekendCanRun() {
        return isWeekendCanRun;
    }

    public void setIsWeekendCanRun(Boolean isWeekendCanRun) {
        this.isWeekendCanRun = isWeekendCanRun;
    }

    public Boolean getIsWeekendAllowed() {
        return isWeekendAllowed;
    }

    public void setIsWeekendAllowed(Boolean isWeekendAllowed) {
        this.isWeekendAllowed = isWeekendAllowed;
    }

    public Boolean getIsWeekdayCanRun() {
        return isWeekdayCanRun;
    }

    public void setIsWeekdayCanRun(Boolean isWeekdayCanRun) {
        this.isWeekdayCanRun = isWeekdayCanRun;
    }

    /**
     * Returns a primitive boolean, so a null field throws on unboxing, unlike the Boolean getters
     * above.
     */
    public boolean getIsWeekdayAllowed() {
        return isWeekdayAllowed;
    }

    public void setIsWeekdayAllowed(boolean isWeekdayAllowed) {
        this.isWeekdayAllowed = isWeekdayAllowed;
    }
}
