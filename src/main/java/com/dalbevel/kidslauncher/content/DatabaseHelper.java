/*
 * Stores the launcher's app, usage, category, device, location and place data in one SQLite file,
 * and manages its schema and bulk changes. A lazily created shared helper serves most callers,
 * while clearAll opens its own helper. Premium features are switched off by snapshotting the app,
 * category_block and device tables into backup tables and then zeroing their schedule flags.
 * restorePremiumData copies those flags back and drops the backups, so it changes nothing unless
 * disablePremiumFunctions ran first.
 */
package com.dalbevel.kidslauncher.content;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "launcher.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the old number on the next open of
     * an existing file.
     */
    private static final int DATABASE_VERSION = 28;
    private static DatabaseHelper instance = null;
    /**
     * Used by onCreate to build the seed device row; via getInstance it is the application
     * context.
     */
    private Context context;

    private DatabaseHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * The context of the first caller decides the helper; contexts passed in later calls are
     * ignored.
     */
    public static DatabaseHelper getInstance(final Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * When this returns, both preference stores are cleared and the device row is already replaced
     * by a fresh saved and reloaded DeviceState. App data, usage stats, category blocks and
     * locations are cleared later on a low-priority thread, which then re-saves the five default
     * categories; the place table is not touched.
     */
    public static void clearAll(Context context) {
        SharedPreferences clingPrefs = context.getSharedPreferences("cling_prefs", Context.MODE_PRIVATE);
        clingPrefs.edit().clear().apply();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().clear().apply();
        // Opens a separate helper rather than the shared one; the background thread closes this
        // database after its deletes.
        final SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        db.delete("device", null, null);
        new DeviceState(context).saveSync(context);
        DeviceState.reload();
        Thread t =  new Thread(new Runnable() {
            @Override
            public void run() {
                App.clearData(context);
                db.delete("appstat", null, null);
                db.delete("category_block", null, null);
                db.delete("location", null, null);
                db.close();
                new CategoryBlock("games_category").saveSync(context);
                new CategoryBlock("growth_category").saveSync(context);
                new CategoryBlock("education_category").saveSync(context);
                new CategoryBlock("all_category").saveSync(context);
                new CategoryBlock("unavailable_category").saveSync(context);
            }
        });
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * The backup must run before the updates, or the snapshot would hold the zeroed flags. Because
     * the runnable is run directly, every update is finished when this method returns.
     */
    public static void disablePremiumFunctions(final Context context) {
        final SQLiteDatabase db = getInstance(context).getWritableDatabase();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                backupPremiumData(db);
                ContentValues values = new ContentValues();
                values.put("is_weekday_allowed", 0);
                values.put("is_weekend_allowed", 0);
                values.put("weekday_can_run", 0);
                values.put("weekend_can_run", 0);
                // Every updated row is flagged dirty along with the zeroed schedule flags.
                values.put("is_dirty", 1);
                db.update("app", values, null, null);
                db.update("category_block", values, null, null);
                // Added only after the app and category_block updates, since just the device table
                // gets this column.
                values.put("is_sync_enabled", 0);
                db.update("device", values, null, null);
                DeviceState.get(context);
            }
        });
        // Executed on the calling thread
        t.run();
    }

    // Copies the current tables once, so premium settings can be restored later
    private static void backupPremiumData(SQLiteDatabase db) {
        String backupApp = "app_prem_backup";
        String backupCategory = "category_block_prem_backup";
        String backupDevice = "device_prem_backup";
        // Only the app backup is checked, and the three backups are made together. A second
        // disable therefore keeps the first snapshot, which still holds the premium values rather
        // than the zeroed ones.
        if (!isTableExists(db, backupApp)) {
            db.execSQL(App.ContentDescription.getDDL(backupApp));
            db.execSQL(CategoryBlock.ContentDescription.getDDL(backupCategory));
            db.execSQL(DeviceState.ContentDescription.getDDL(backupDevice));

            // SELECT * needs each backup DDL to have the same columns in the same order as the
            // live table.
            db.execSQL("INSERT INTO " + backupApp + " SELECT * FROM app");
            db.execSQL("INSERT INTO " + backupCategory + " SELECT * FROM category_block");
            db.execSQL("INSERT INTO " + backupDevice + " SELECT * FROM device");
        }
    }

    /**
     * Looks the name up in sqlite_master and returns true when at least one row matches.
     */
    private static boolean isTableExists(SQLiteDatabase db, String tableName) {
        Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + tableName + "'", null);
        if(cursor!=null) {
            if(cursor.getCount()>0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    public static void restorePremiumData(Context context) {
        // A null context does nothing, and without an app backup nothing is restored.
        if(context!=null) {
            SQLiteDatabase db = getInstance(context).getWritableDatabase();
            if (isTableExists(db, "app_prem_backup")) {
                restorePremiumTable(db, "app");
                restorePremiumTable(db, "device");
                restorePremiumTable(db, "category_block");
                DeviceState.get(context);
            }
        }
    }

    /**
     * For app and weekday_can_run this yields " weekday_can_run =  (SELECT
     * app_prem_backup.weekday_can_run FROM app_prem_backup WHERE app_prem_backup._id=app._id)".
     */
    private static String getRestorePremiumField(String tableName, String backupTableName, String col) {
        return " " + col + " = "
                + " (SELECT " + backupTableName + "." + col + " FROM " + backupTableName + " WHERE " +
                backupTableName + "._id=" + tableName + "._id)";
    }

    private static void restorePremiumTable(SQLiteDatabase db, String tableName) {
        String backupTableName = tableName + "_prem_backup";
        // The WHERE EXISTS clause leaves rows added after the backup untouched; without it their
        // subqueries would return no row and set the flags to NULL. is_sync_enabled is restored
        // only for device, matching what disablePremiumFunctions cleared.
        db.execSQL("UPDATE "+tableName +" SET" +
                getRestorePremiumField(tableName, backupTableName, "is_weekday_allowed") + "," +
                getRestorePremiumField(tableName, backupTableName, "is_weekend_allowed") + "," +
                getRestorePremiumField(tableName, backupTableName, "weekday_can_run") + "," +
                getRestorePremiumField(tableName, backupTableName, "weekend_can_run") +
                (tableName.equals("device") ? ("," +
                        getRestorePremiumField(tableName, backupTableName, "is_sync_enabled")) :"")+
                " WHERE EXISTS (" +
                        " SELECT * "+
                        " FROM " + backupTableName +
                        " WHERE " + backupTableName + "._id=" + tableName + "._id" +
                ")"
        );
        // Dropping the backup lets the next disable take a fresh snapshot.
        db.execSQL("DROP TABLE IF EXISTS '"+backupTableName+"'");
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // Runs only when the database file is first created.
        db.execSQL(App.ContentDescription.DDL);
        // The UNIQUE clause makes an insert with an existing _id replace that row.
        db.execSQL("CREATE TABLE appstat ( " +
                "_id  INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "app_id INTEGER NOT NULL, day INTEGER NOT NULL, duration INTEGER NOT NULL," +
                " UNIQUE (_id) ON CONFLICT REPLACE) ");
        db.execSQL(CategoryBlock.ContentDescription.DDL);
        db.execSQL(DeviceState.ContentDescription.DDL);
        db.execSQL("CREATE TABLE location ( " +
                "_id INTEGER PRIMARY KEY ASC, is_dirty INTEGER NOT NULL, is_deleted INTEGER NOT NULL, " +
                "createdAt INTEGER, updatedAt INTEGER, time INTEGER, lat REAL, lon REAL, " +
                "object_id TEXT, accuracy INTEGER)");
        // Must match the place definition in onUpgrade, since upgraded databases get their table
        // from there.
        db.execSQL("CREATE TABLE place ( " +
                "_id INTEGER PRIMARY KEY ASC, is_dirty INTEGER NOT NULL, is_deleted INTEGER NOT NULL, " +
                "createdAt INTEGER, updatedAt INTEGER, localUpdatedAt INTEGER, object_id TEXT, lat REAL, lon REAL, name TEXT)"
        );
        // Seeds the five default category rows; CONFLICT_REPLACE overwrites any row with the same
        // key.
        db.insertWithOnConflict("category_block", null, new CategoryBlock("games_category").toContentValues(),
                SQLiteDatabase.CONFLICT_REPLACE);
        db.insertWithOnConflict("category_block", null, new CategoryBlock("growth_category").toContentValues(),
                SQLiteDatabase.CONFLICT_REPLACE);
        db.insertWithOnConflict("category_block", null, new CategoryBlock("education_category").toContentValues(),
                SQLiteDatabase.CONFLICT_REPLACE);
        db.insertWithOnConflict("category_block", null, new CategoryBlock("all_category").toContentValues(),
                SQLiteDatabase.CONFLICT_REPLACE);
        db.insertWithOnConflict("category_block", null, new CategoryBlock("unavailable_category").toContentValues(),
                SQLiteDatabase.CONFLICT_REPLACE);
        // Seeds the single device row from the stored context.
        db.insertWithOnConflict("device", null, new DeviceState(context).toContentValues(),
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every upgrade from any older version only adds the place table, unless an earlier
        // version already made it; the other tables keep their schema and data.
        if (oldVersion < newVersion) {
            db.execSQL("CREATE TABLE IF NOT EXISTS place ( " +
                    "_id INTEGER PRIMARY KEY ASC, is_dirty INTEGER NOT NULL, is_deleted INTEGER NOT NULL, " +
                    "createdAt INTEGER, updatedAt INTEGER, localUpdatedAt INTEGER, object_id TEXT, lat REAL, lon REAL, name TEXT)"
            );
        }
    }
}
