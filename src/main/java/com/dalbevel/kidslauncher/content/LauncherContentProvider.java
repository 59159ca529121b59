/*
 * Exposes the launcher's SQLite tables (app, appstat, category_block, device, location, place,
 * appold and category_blockold) through Android's ContentProvider interface. Each call first maps
 * its URI to an integer token with the shared URI_MATCHER, then a switch picks the table and any
 * extra filter. Reads of app, app_by_category, device, location, place and appold hide rows
 * flagged is_deleted. For all but app_by_category, that filter is skipped when the URI carries
 * caller_is_syncadapter=true. Deletes on app only flag rows unless that parameter is set. Each
 * matched write notifies content observers, so cursors registered in query can reload.
 */
package com.dalbevel.kidslauncher.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.dexprotected.Application;
import com.dalbevel.kidslauncher.dexprotected.tracker.Place;

public class LauncherContentProvider extends ContentProvider {

  /**
   * Token values returned by URI_MATCHER for each path pattern. They must stay distinct from each
   * other and from UriMatcher.NO_MATCH (-1), which unknown URIs produce and which every switch
   * below routes to its default branch.
   */
  public static final int APP_TOKEN = 0;
  public static final int APP_ID_TOKEN = 1;
  public static final int APP_CATEGORY_TOKEN = 2;
  public static final int APPSTAT_TOKEN = 3;
  public static final int CATEGORY_BLOCK_TOKEN = 4;
  public static final int DEVICE_TOKEN = 5;
  public static final int LOCATION_TOKEN = 6;
  public static final int CATEGORY_BLOCK_ID_TOKEN = 7;
  public static final int PLACE_TOKEN = 8;
  public static final int OLD_APP_TOKEN = 9;
  public static final int OLD_CATEGORY_TOKEN = 10;
  public static final int APP_WITH_STAT_TOKEN = 11;
  public static final int DEVICE_ID_TOKEN = 12;

  /**
   * Read from a string resource when the class is initialised, so Application.getContext() must
   * already return a context by then. Static fields initialise in text order, so this line has to
   * stay above BASE_URI and URI_MATCHER; both read it, and if moved below them they would see
   * null.
   */
  private static final String CONTENT_AUTHORITY = Application.getContext().getResources().getString(R.string.sync_content_provider);

  public static final Uri BASE_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

  public static final UriMatcher URI_MATCHER = buildUriMatcher();

  /**
   * A * segment matches any text and # only digits. So app/abc matches APP_ID_TOKEN, while
   * category_block/abc matches no pattern and yields NO_MATCH.
   */
  private static UriMatcher buildUriMatcher() {
    final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    matcher.addURI(CONTENT_AUTHORITY, "app", APP_TOKEN);
    matcher.addURI(CONTENT_AUTHORITY, "app/*", APP_ID_TOKEN); //app_id
    // app_by_category/null is matched here as literal text, and query treats it as a request for
    // apps with no category.
    matcher.addURI(CONTENT_AUTHORITY, "app_by_category/*", APP_CATEGORY_TOKEN);//category_id
    matcher.addURI(CONTENT_AUTHORITY, "appstat", APPSTAT_TOKEN);
    matcher.addURI(CONTENT_AUTHORITY, "category_block", CATEGORY_BLOCK_TOKEN);
    matcher.addURI(CONTENT_AUTHORITY, "device", DEVICE_TOKEN);
    matcher.addURI(CONTENT_AUTHORITY, "location", LOCATION_TOKEN);
    matcher.addURI(CONTENT_AUTHORITY, "place", PLACE_TOKEN);
    matcher.addURI(CONTENT_AUTHORITY, "appold", OLD_APP_TOKEN);
    matcher.addURI(CONTENT_AUTHORITY, "category_blockold", OLD_CATEGORY_TOKEN);
    matcher.addURI(CONTENT_AUTHORITY, "app_with_stat", APP_WITH_STAT_TOKEN);
    // Single rows, read back after an insert (saveUpdatedCategory, saveUpdatedDevice).
    matcher.addURI(CONTENT_AUTHORITY, "category_block/#", CATEGORY_BLOCK_ID_TOKEN);
    matcher.addURI(CONTENT_AUTHORITY, "device/#", DEVICE_ID_TOKEN);

    return matcher;
  }

  private static final String TAG = LauncherContentProvider.class.getSimpleName();

  /**
   * Set in onCreate and used by every data method; each call asks it for the database rather than
   * keeping one in a field.
   */
  private DatabaseHelper dbHelper;


  @Override
  public boolean onCreate() {
    Log.d(TAG, "onCreate");
    // Only the helper is kept here; the database itself is requested per call below. Returning
    // true tells the system the provider loaded.
    dbHelper = DatabaseHelper.getInstance(getContext());
    return true;
  }

  /**
   * Maps each matched token to a MIME type: dir types for collections and an item type for
   * app/<id>. The app_by_category and app_with_stat URIs report the plain app collection type, so
   * callers can't tell them apart by type alone. URIs not listed throw
   * UnsupportedOperationException.
   */
  @Override
  public String getType(Uri uri) {
    final int match = URI_MATCHER.match(uri);
    switch (match) {
      case APP_TOKEN:
        return "vnd.android.cursor.dir/vnd.net.playpads.browser.app";
      case APP_ID_TOKEN:
        return "vnd.android.cursor.item/vnd.net.playpads.browser.app";
      case APP_CATEGORY_TOKEN:
        return "vnd.android.cursor.dir/vnd.net.playpads.browser.app";
      case APPSTAT_TOKEN:
        return "vnd.android.cursor.dir/vnd.net.playpads.browser.appstat";
      case CATEGORY_BLOCK_TOKEN:
        return "vnd.android.cursor.dir/vnd.net.playpads.browser.category_block";
      case LOCATION_TOKEN:
        return "vnd.android.cursor.dir/vnd.net.playpads.browser.location";
      case DEVICE_TOKEN:
        return "vnd.android.cursor.dir/vnd.net.playpads.browser.device";
      case OLD_APP_TOKEN:
        return "vnd.android.cursor.dir/vnd.net.playpads.browser.appold";
      case APP_WITH_STAT_TOKEN:
        return "vnd.android.cursor.dir/vnd.net.playpads.browser.app";
      case OLD_CATEGORY_TOKEN:
        return "vnd.android.cursor.dir/vnd.net.playpads.browser.category_blockold";
      case PLACE_TOKEN:
        return "vnd.android.cursor.dir/vnd.net.playpads.browser.place";
      default:
        throw new UnsupportedOperationException("URI " + uri + " is not supported.");
    }
  }

  /**
   * SQLiteQueryBuilder ANDs any appendWhere clause with the caller's selection. Soft-deleted rows
   * are hidden by rewriting selection: with selection "name=? OR pkg=?" the result is "(name=? OR
   * pkg=?) AND is_deleted=0". The brackets stop AND from binding to pkg=? alone, which would let
   * deleted rows matching name=? through.
   */
  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    final SQLiteDatabase db = dbHelper.getReadableDatabase();
    final int match = URI_MATCHER.match(uri);
    SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
    Cursor cursor;
    switch (match) {
      case APP_TOKEN: {
        builder.setTables("app");
        // only show no marked as deleted for internal processes but not for sync
        String isCallerSyncadapter = uri.getQueryParameter("caller_is_syncadapter");
        // The flag must be exactly the string true; a missing parameter, TRUE or 1 all count as an
        // ordinary caller and get the is_deleted filter. The sync adapter therefore also receives
        // rows flagged as deleted.
        if (isCallerSyncadapter == null || !isCallerSyncadapter.equals("true")) {
          if (TextUtils.isEmpty(selection)) {
            selection = "is_deleted=0";
          } else {
            selection = "(" + selection + ") AND " + "is_deleted=0";
          }
        }
        cursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        break;
      }
      case APP_ID_TOKEN: {
        builder.setTables("app");
        // limit query to one row at most:
        String id = uri.getPathSegments().get(1);
        builder.appendWhere("_id = ");
        builder.appendWhereEscapeString(id);
        cursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        break;
      }
      case APP_CATEGORY_TOKEN: {
        builder.setTables("app");
        String categoryId = uri.getPathSegments().get(1);
        // The literal segment null selects rows whose category_id is NULL. The escaped form would
        // compare with the text 'null', and since = never matches NULL, it would return nothing.
        if (categoryId.equals("null")) {
          builder.appendWhere("category_id is null");
        } else {
          builder.appendWhere("category_id = ");
          builder.appendWhereEscapeString(categoryId);
        }
        // includes check for not deleted
        if (TextUtils.isEmpty(selection)) {
          selection = "is_deleted=0";
        } else {
          selection = "(" + selection + ") AND " + "is_deleted=0";
        }
        cursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        break;
      }
      case APPSTAT_TOKEN: {
        builder.setTables("appstat");
        cursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        break;
      }
      // Both patterns end in #, so segment 1 is digits. Segment 0 is category_block or device and
      // doubles as the table name, which is why one branch serves both. No is_deleted filter is
      // added for either.
      case CATEGORY_BLOCK_ID_TOKEN:
      case DEVICE_ID_TOKEN: {
        builder.setTables(uri.getPathSegments().get(0));
        builder.appendWhere("_id = ");
        builder.appendWhereEscapeString(uri.getPathSegments().get(1));
        cursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        break;
      }
      // Unlike app and device, no is_deleted filter is added for category_block, so every row
      // matching the selection comes back.
      case CATEGORY_BLOCK_TOKEN: {
        builder.setTables("category_block");
        cursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        break;
      }
      case DEVICE_TOKEN: {
        String isCallerSyncadapter = uri.getQueryParameter("caller_is_syncadapter");
        if (isCallerSyncadapter == null || !isCallerSyncadapter.equals("true")) {
          // only show no marked as deleted for internal processes but not for sync
          if (TextUtils.isEmpty(selection)) {
            selection = "is_deleted=0";
          } else {
            selection = "(" + selection + ") AND " + "is_deleted=0";
          }
        }
        builder.setTables("device");
        cursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        break;
      }
      case LOCATION_TOKEN: {
        String isCallerSyncadapter = uri.getQueryParameter("caller_is_syncadapter");
        if (isCallerSyncadapter == null || !isCallerSyncadapter.equals("true")) {
          // only show no marked as deleted for internal processes but not for sync
          if (TextUtils.isEmpty(selection)) {
            selection = "is_deleted=0";
          } else {
            selection = "(" + selection + ") AND " + "is_deleted=0";
          }
        }
        builder.setTables("location");
        cursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        break;
      }
      case PLACE_TOKEN: {
        String isCallerSyncadapter = uri.getQueryParameter("caller_is_syncadapter");
        if (isCallerSyncadapter == null || !isCallerSyncadapter.equals("true")) {
          // only show no marked as deleted for internal processes but not for sync
          if (TextUtils.isEmpty(selection)) {
            selection = "is_deleted=0";
          } else {
            selection = "(" + selection + ") AND " + "is_deleted=0";
          }
        }
        builder.setTables("place");
        cursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        break;
      }
      case OLD_APP_TOKEN: {
        builder.setTables("appold");
        String isCallerSyncadapter = uri.getQueryParameter("caller_is_syncadapter");
        // only show no marked as deleted for internal processes but not for sync
        if (isCallerSyncadapter == null || !isCallerSyncadapter.equals("true")) {
          if (TextUtils.isEmpty(selection)) {
            selection = "is_deleted=0";
          } else {
            selection = "(" + selection + ") AND " + "is_deleted=0";
          }
        }
        cursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        break;
      }
      // category_blockold rows are returned without the is_deleted filter, unlike appold above.
      case OLD_CATEGORY_TOKEN: {
        builder.setTables("category_blockold");
        cursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        break;
      }
      case APP_WITH_STAT_TOKEN: {
        // Runs raw SQL, so projection, selection, selectionArgs and sortOrder are all ignored.
        // Rows are the join of each app with its appstat rows from the day parameter onward,
        // newest day first and longest duration first within a day. Apps without appstat rows on
        // or after that day are left out by the inner join.
        String day = uri.getQueryParameter("day"); // Get day
        cursor =
            db.rawQuery("SELECT * " +
                " FROM app as a " +
                " INNER JOIN appstat as s " +
                " ON a._id = s.app_id" +
                " AND s.day >= ? " +
                " ORDER BY day DESC, " +
                " duration DESC ", new String[]{day});
        break;
      }
      default:
        throw new UnsupportedOperationException("URI: " + uri + " not supported.");
    }
    // Registers the cursor for change notifications on the queried URI, so a later notifyChange on
    // this URI makes its observers re-query.
    if (cursor != null) {
      cursor.setNotificationUri(getContext().getContentResolver(), uri);
    }
    return cursor;
  }

  /**
   * Writes one row with CONFLICT_REPLACE, so a row whose primary or unique key already exists is
   * deleted and replaced instead of failing. The returned id is the new rowid, or -1 if the insert
   * failed, and is used as is to build the item URI. Observers are notified without requesting a
   * network sync. URIs not listed, including the old tables and app_with_stat, throw.
   */
  @Override
  public Uri insert(Uri uri, ContentValues values) {
    final SQLiteDatabase db = dbHelper.getWritableDatabase();

    final int match = URI_MATCHER.match(uri);
    long id;
    Uri newUri;
    switch (match) {
      case APP_TOKEN:
        Log.i(TAG, "inserting App with " + values.toString());
        // Marks every inserted app row dirty, even from the sync adapter, overriding any is_dirty
        // the caller set. The put changes the caller's own ContentValues object.
        values.put("is_dirty", 1);
        id = db.insertWithOnConflict("app", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        getContext().getContentResolver().notifyChange(App.ContentDescription.CONTENT_URI, null, false);
        newUri = App.ContentDescription.buildSingleItemContentUri(id);
        break;
      case APPSTAT_TOKEN:
        Log.i(TAG, "inserting AppStat with " + values.toString());
        id = db.insertWithOnConflict("appstat", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        getContext().getContentResolver().notifyChange(AppStat.ContentDescription.CONTENT_URI, null, false);
        newUri = AppStat.ContentDescription.buildSingleItemContentUri(id);
        break;
      case CATEGORY_BLOCK_TOKEN:
        Log.i(TAG, "inserting CategoryBlock with " + values.toString());
        id = db.insertWithOnConflict("category_block", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        getContext().getContentResolver().notifyChange(CategoryBlock.ContentDescription.CONTENT_URI, null, false);
        newUri = CategoryBlock.ContentDescription.buildSingleItemContentUri(id);
        break;
      case DEVICE_TOKEN:
        id = db.insertWithOnConflict("device", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        getContext().getContentResolver().notifyChange(DeviceState.ContentDescription.CONTENT_URI, null, false);
        newUri = DeviceState.ContentDescription.buildSingleItemContentUri(id);
        break;
      case LOCATION_TOKEN:
        id = db.insertWithOnConflict("location", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        getContext().getContentResolver().notifyChange(Location.ContentDescription.CONTENT_URI, null, false);
        newUri = Location.ContentDescription.buildSingleItemContentUri(id);
        break;
      case PLACE_TOKEN:
        id = db.insertWithOnConflict("place", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        getContext().getContentResolver().notifyChange(Place.ContentDescription.CONTENT_URI, null, false);
        newUri = Place.ContentDescription.buildSingleItemContentUri(id);
        break;
      default:
        throw new UnsupportedOperationException("URI: " + uri + " not supported.");
    }
    return newUri;
  }

  /**
   * Removes or flags rows matching where and returns how many rows changed. Unmatched URIs reach a
   * default that does nothing and returns 0, rather than throwing as the other methods do.
   */
  @Override
  public int delete(Uri uri, String where, String[] whereArgs) {
    int updateResult = 0;
    final SQLiteDatabase db = dbHelper.getWritableDatabase();
    final int match = URI_MATCHER.match(uri);
    switch (match) {
      case APP_TOKEN:
        Log.i(TAG, "deleting App where " + where);
        String isCallerSyncadapter = uri.getQueryParameter("caller_is_syncadapter");
        // make a real delete when coming from the sync adapter
        if (isCallerSyncadapter != null && isCallerSyncadapter.equals("true")) {
          updateResult = db.delete("app", where, whereArgs);
        } else {  //otherwise only mark the rows as deleted and dirty
          // Flagged rows stay in the table. Ordinary queries hide them through the is_deleted
          // filter, while sync-adapter queries still see them until a sync-adapter delete removes
          // them.
          ContentValues values = new ContentValues();
          values.put("is_deleted", 1);
          values.put("is_dirty", 1);
          updateResult = db.update("app", values, where, whereArgs);
        }
        // Observers are notified after the write, so a re-query sees it. The two-argument
        // notifyChange also requests a network sync, unlike insert and update.
        getContext().getContentResolver().notifyChange(uri, null);
        break;
      case APPSTAT_TOKEN:
        Log.i(TAG, "deleting AppStat where " + where);
        // Here every caller removes rows for good; no sync-adapter check is made.
        updateResult = db.delete("appstat", where, whereArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        break;
      case CATEGORY_BLOCK_TOKEN:
        Log.i(TAG, "deleting CategoryBlock where " + where);
        updateResult = db.delete("category_block", where, whereArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        break;
      // device, location and place queries filter on is_deleted, but deletes here remove the rows
      // outright. That flag is only set through values passed to insert or update.
      case DEVICE_TOKEN:
        updateResult = db.delete("device", where, whereArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        break;
      case LOCATION_TOKEN:
        updateResult = db.delete("location", where, whereArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        break;
      case PLACE_TOKEN:
        updateResult = db.delete("place", where, whereArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        break;
      default:
        break;
    }
    return updateResult;
  }

  /**
   * Applies values to all rows matching where, with CONFLICT_REPLACE, so a change that clashes
   * with a unique key removes the conflicting row instead of aborting. Unlike insert, is_dirty is
   * left as the caller passes it. Returns the row count; URIs not listed throw.
   */
  @Override
  public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
    final SQLiteDatabase db = dbHelper.getWritableDatabase();
    final int match = URI_MATCHER.match(uri);
    int updateResult;
    switch (match) {
      case APP_TOKEN:
        Log.i(TAG, "updating App with " + values.toString());
        // A null where updates every app row.
        updateResult = db.updateWithOnConflict("app", values, where, whereArgs, SQLiteDatabase.CONFLICT_REPLACE);
        getContext().getContentResolver().notifyChange(App.ContentDescription.CONTENT_URI, null, false);
        break;
      case APPSTAT_TOKEN:
        Log.i(TAG, "updating AppStat with " + values.toString());
        updateResult = db.updateWithOnConflict("appstat", values, where, whereArgs, SQLiteDatabase.CONFLICT_REPLACE);
        getContext().getContentResolver().notifyChange(AppStat.ContentDescription.CONTENT_URI, null, false);
        break;
      case CATEGORY_BLOCK_TOKEN:
        Log.i(TAG, "updating CategoryBlock with " + values.toString());
        updateResult = db.updateWithOnConflict("category_block", values, where, whereArgs, SQLiteDatabase.CONFLICT_REPLACE);
        getContext().getContentResolver().notifyChange(CategoryBlock.ContentDescription.CONTENT_URI, null, false);
        break;
      case DEVICE_TOKEN:
        updateResult = db.updateWithOnConflict("device", values, where, whereArgs, SQLiteDatabase.CONFLICT_REPLACE);
        getContext().getContentResolver().notifyChange(DeviceState.ContentDescription.CONTENT_URI, null, false);
        break;
      case LOCATION_TOKEN:
        updateResult = db.updateWithOnConflict("location", values, where, whereArgs, SQLiteDatabase.CONFLICT_REPLACE);
        getContext().getContentResolver().notifyChange(Location.ContentDescription.CONTENT_URI, null, false);
        break;
      case PLACE_TOKEN:
        updateResult = db.updateWithOnConflict("place", values, where, whereArgs, SQLiteDatabase.CONFLICT_REPLACE);
        getContext().getContentResolver().notifyChange(Place.ContentDescription.CONTENT_URI, null, false);
        break;
      default:
        throw new UnsupportedOperationException("URI: " + uri + " not supported.");
    }
    return updateResult;
  }

}
