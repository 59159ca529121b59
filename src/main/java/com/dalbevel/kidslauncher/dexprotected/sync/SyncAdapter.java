/*
 * Runs background syncs of the launcher's local data with a Parse backend. onPerformSync counts
 * the run, tells a registered listener, re-schedules a periodic sync, and when a user is signed in
 * calls synchronization, which runs uploadData and then starts the SyncIcon service. uploadData
 * sends dirty apps, categories, device states and places to a cloud function in up to four rounds.
 * After each round it applies the server's answer: it clears dirty flags, deletes removed apps and
 * saves records changed on the server. The default preference flags need_to_update_5 and
 * request_sync decide whether anything is uploaded and whether a round runs when nothing is dirty.
 */
package com.dalbevel.kidslauncher.dexprotected.sync;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.content.App;
import com.dalbevel.kidslauncher.content.CategoryBlock;
import com.dalbevel.kidslauncher.content.DeviceState;
import com.dalbevel.kidslauncher.content.Location;
import com.dalbevel.kidslauncher.dexprotected.pincode.PinCodeActivity_;
import com.dalbevel.kidslauncher.dexprotected.service.CheckPermission;
import com.dalbevel.kidslauncher.dexprotected.tracker.Place;
import com.dalbevel.kidslauncher.dexprotected.utils.NPException;
import com.dalbevel.kidslauncher.dexprotected.utils.Utils;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that helps to sync data to cloud backend.
 * On this stage we use Parse as our backend.
 *
 * On every sync all changed (dirty) local objects are uploaded to the backend,
 * objects updated on the server side are saved locally and deleted apps are removed.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {
    /**
     * Preference key set once the server reports this client's API as too old. While it is true,
     * uploadData uploads nothing and shows the update notice again.
     */
    public static final String NEED_TO_UPDATE = "need_to_update_5";
    /**
     * This is API version that we are supporting.
     */
    public static final int PARSE_API_VERSION = 5;
    /**
     * Notification id
     */
    public static final int NOTIFICATION_ID = 8001;
    /**
     * Preference key that forces at least one upload round even when no local object is dirty.
     * requestDataSync sets it, and the end of each applied round clears it.
     */
    public static final String REQUEST_SYNC = "request_sync";

    private static final String TAG = SyncAdapter.class.getSimpleName();

    /**
     * True while at least one onPerformSync call is between its increment and its decrement of
     * mSyncRunning.
     */
    public static boolean isSyncRunning() {
        return mSyncRunning > 0;
    }

    /**
     * Callback pair fired at the start and end of each onPerformSync, whether or not a user is
     * signed in.
     */
    public static interface SyncListener {
        public void startSync();

        public void stopSync();
    }

    /**
     * Using this interface we can track events of syncing data.
     */
    private static SyncListener mSyncListener;
    /**
     * Context given at construction, used for preferences, content resolver calls and the
     * notification.
     */
    private final Context context;

    /**
     * Counter of running sync synchronize.
     * If synchronize is running then isSyncRunning returns true.
     * Periodic synchronize is scheduled every 10 minutes.
     */
    private static int mSyncRunning = 0;

    /**
     * @param context      application context
     * @param autoInit     is adapter initiated unattended
     */
    public SyncAdapter(Context context, boolean autoInit) {
        super(context, autoInit);
        this.context = context;
    }

    /**
     * Process the operation to sync data to backend
     *
     * @param account           user account that was user signed in
     * @param extras            sync extras
     * @param authority         content provider authority
     * @param provider          content provider
     * @param syncResult        result that we should send to system
     */
    @Override
    public void onPerformSync(final Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        // Counted before any work so isSyncRunning reports true for the whole run. ParseException
        // is caught inside, so the decrement below is also reached after a failed sync.
        mSyncRunning++;
        if (mSyncListener != null) {
            mSyncListener.startSync();
        }
        // Re-registers the periodic sync on every run with a 600-second interval and empty extras.
        // For the same account, authority and extras, the existing schedule is updated rather than
        // a second one added.
        ContentResolver.addPeriodicSync(account, authority, new Bundle(), 600L);
        // sync only when a user is signed in
        if (ParseUser.getCurrentUser() != null) {
            // With no signed-in user nothing is uploaded, and the stored sync-complete flag keeps
            // its previous value.
            try {
                synchronization();
                saveSyncComplete(true);
            } catch (ParseException e) {
                e.printStackTrace();
                saveSyncComplete(false);
            }
        }
        mSyncRunning--;
        if (mSyncListener != null) {
            mSyncListener.stopSync();
        }
    }

    /**
     * Only one listener is held, in a static field shared by all adapter instances. Registering
     * another replaces the previous one.
     */
    public static void registerSyncListener(SyncListener syncListener) {
        mSyncListener = syncListener;
    }

    public static void unregisterSyncListener() {
        mSyncListener = null;
    }

    /**
     * Writes the outcome into DeviceState.isSyncComplete and persists it with saveSync. It is
     * called with true only when synchronization returns without throwing.
     */
    private void saveSyncComplete(boolean isSuccess) {
        DeviceState deviceState = DeviceState.get(context);
        deviceState.isSyncComplete = isSuccess;
        deviceState.saveSync(context);
    }

    /**
     * Uses commit, so the flag is on disk before this returns. It starts no sync itself; the next
     * uploadData runs at least one round even if nothing is dirty.
     */
    public static void requestDataSync(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(REQUEST_SYNC, true).commit();
    }

    /**
     * Upload all necessary data to cloud backend
     *
     * @throws ParseException
     */
    private void uploadData() throws ParseException, NPException {
        // Round counter, pre-incremented in the loop test, so rounds run while it is 1 to 4 and
        // the loop stops when it reaches 5.
        int counter = 0;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // While this flag is set, nothing is uploaded and the update notice is shown instead.
        Boolean needToUpdate = prefs.getBoolean(NEED_TO_UPDATE, false);
        if (!needToUpdate) {
            //create parseObject
            DeviceState deviceState = DeviceState.get(context);
            // A null objectId means the device state has no backend copy yet. It is saved to
            // obtain one, deleteOldDevice runs, and the new id is kept; it reaches local storage
            // through the saveSync below.
            if (deviceState.objectId == null) {//device state is not uploaded yet
                ParseObject device_first_run = deviceState.toParseObject(context, null);
                device_first_run.save();
                deleteOldDevice();
                deviceState.objectId = device_first_run.getObjectId();
            }
            // lastSyncTime records when this upload began, in milliseconds since the epoch, not
            // when it ends.
            deviceState.lastSyncTime = new Date().getTime();
            deviceState.saveSync(context);
            // Each collection contributes its dirty rows as JSON. These four arrays are read again
            // at the end of every round, and their combined length drives the loop.
            JSONArray apps = App.getDirtyObjects(context);
            JSONArray categories = CategoryBlock.getDirtyObjects(context);
            JSONArray devices = DeviceState.getDirtyObjects(context);
            JSONArray places = Place.getDirtyObjects(context);
            JSONArray deviceIDInfo = new JSONArray();
            JSONArray api_version = new JSONArray();

            // Built once and reused in every round. A JSONException is only logged, and the entry
            // keeps whatever keys were put before the failure.
            JSONObject deviceIdEntry = new JSONObject();
            try {
                deviceIdEntry.put("deviceID", Utils.getUniqueId(getContext()));
                deviceIdEntry.put("installationId", ParseInstallation.getCurrentInstallation().getObjectId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A round runs while fewer than four have run and either something is dirty or
            // request_sync is set. Example: with 2 dirty apps and nothing else, the sum is 2 and
            // round 1 runs; if afterwards nothing is dirty and the flag has been cleared, the loop
            // ends after that single round.
            while (++counter < 5 && (apps.length() + categories.length() + places.length() + devices.length() != 0 || prefs.getBoolean(REQUEST_SYNC, false))) {
                Log.i(TAG, "Sync iteration");
                JSONObject apiVersionEntry = new JSONObject();
                try {
                    apiVersionEntry.put("api_version", PARSE_API_VERSION);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Both arrays are made anew each round, so every round sends one entry in each.
                api_version = new JSONArray().put(apiVersionEntry);
                deviceIDInfo = new JSONArray().put(deviceIdEntry);
                HashMap<String, JSONArray> params = new HashMap<String, JSONArray>();
                params.put("apps", apps);
                params.put("categories", categories);
                params.put("devices", devices);
                params.put("deviceID", deviceIDInfo);
                params.put("places", places);
                params.put("api_version", api_version);
                // Sends all six arrays to the uploadData_v2_0 cloud function. A failure throws
                // ParseException out of uploadData, and the sync is recorded as not complete.
                HashMap<String, Object> answer = ParseCloud.callFunction("uploadData_v2_0", ParseParams.of(params));
                Boolean isUpdateRequired = (Boolean) answer.get("needToUpdate");
                // A true needToUpdate ends the upload at once. Nothing from this answer is
                // applied, the final device save is skipped, and showUpdateDialog sets the flag
                // that blocks later uploads.
                if (isUpdateRequired != null && isUpdateRequired) {
                    showUpdateDialog();
                    return;
                }
                ArrayList<ParseObject> syncedObjects = (ArrayList<ParseObject>) answer.get("syncCompleted");
                // Each synced object is routed by the first of these id keys it carries, checked
                // in this order. An object carrying none of the five keys is ignored.
                for (ParseObject parseObject : syncedObjects) {
                    if (parseObject.has("appId")) {
                        appSyncCompleted(parseObject);
                    } else if (parseObject.has("categoryId")) {
                        categorySyncCompleted(parseObject);
                    } else if (parseObject.has("deviceStateId")) {
                        deviceSyncCompleted(parseObject);
                    } else if (parseObject.has("locationId")) {
                        locationSyncCompleted(parseObject);
                    } else if (parseObject.has("placeId")) {
                        placeSyncCompleted(parseObject);
                    }
                }

                ArrayList<Integer> deletedAppsIds = (ArrayList<Integer>) answer.get("deletedApps");
                for (Integer id : deletedAppsIds) {
                    deleteApp(id);
                }

                ArrayList<ParseObject> updatedApps = (ArrayList<ParseObject>) answer.get("updatedOnServerSideApps");
                // Shared list the saveUpdated helpers may add to. Whatever they add is sent to the
                // backend in one saveAll call after all four kinds have been processed.
                ArrayList<ParseObject> objectsToSave = new ArrayList<ParseObject>();
                for (ParseObject parseObject : updatedApps) {
                    App.saveUpdatedApp(context, parseObject, objectsToSave);
                }
                ArrayList<ParseObject> updatedCategories = (ArrayList<ParseObject>) answer.get("updatedOnServerSideCategories");
                for (ParseObject parseObject : updatedCategories) {
                    CategoryBlock.saveUpdatedCategory(context, parseObject, objectsToSave);
                }
                ArrayList<ParseObject> updatedDevices = (ArrayList<ParseObject>) answer.get("updatedOnServerSideDeviceState");
                for (ParseObject parseObject : updatedDevices) {
                    DeviceState.saveUpdatedDevice(context, parseObject, objectsToSave);
                }
                ArrayList<ParseObject> updatedPlaces = (ArrayList<ParseObject>) answer.get("updatedOnServerSidePlaces");
                for (ParseObject parseObject : updatedPlaces) {
                    Place.saveUpdatedPlace(context, parseObject, objectsToSave);
                }

                if (objectsToSave.size() > 0) {
                    ParseObject.saveAll(objectsToSave);
                }
                // Cleared only after a round's answer has been applied. If the cloud call or a
                // save throws first, the request stays pending for the next sync.
                prefs.edit().putBoolean(REQUEST_SYNC, false).commit();
                // Re-reading after the answer is applied lets rows whose dirty flag was just
                // cleared drop out, so the loop ends once nothing is left.
                apps = App.getDirtyObjects(context);
                categories = CategoryBlock.getDirtyObjects(context);
                devices = DeviceState.getDirtyObjects(context);
                places = Place.getDirtyObjects(context);
            }
            // The device state, as it stands after the rounds, is pushed to the backend once more
            // after the loop, including when no round ran.
            ParseObject parseDevice = DeviceState.get(context).toParseObject(context, null);
            parseDevice.save();
        } else {
            showUpdateDialog();
        }
    }

    /**
     * Deletes the row by its local _id through SYNC_ADAPTER_CONTENT_URI rather than CONTENT_URI.
     */
    private void deleteApp(Integer id) {
        context.getContentResolver().delete(App.ContentDescription.SYNC_ADAPTER_CONTENT_URI, "_id=?", new String[]{id.toString()});
    }

    /**
     * Fetches DeviceState objects from the network only, bypassing the query cache, and deletes
     * each one returned. A ParseException from the find or from any delete is logged and ends the
     * loop, and uploadData carries on.
     */
    private void deleteOldDevice() {
        ParseQuery query = new ParseQuery("DeviceState");
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
        try {
            List<ParseObject> list = query.find();
            for (ParseObject parseObject : list) {
                parseObject.delete();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("deprecation")
    private void showUpdateDialog() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(NEED_TO_UPDATE, true).commit();
        if (CheckPermission.isRunning) {
            Intent intent = new Intent(context, PinCodeActivity_.class);
            // Request code 1 with FLAG_UPDATE_CURRENT reuses one pending intent, so repeated calls
            // refresh it instead of adding new ones. Tapping the notice opens PinCodeActivity_.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new NotificationCompat.Builder(context)
                    .setContentTitle(context.getString(R.string.need_to_update_title))
                    .setContentText(context.getString(R.string.need_to_update_message))
                    .setSmallIcon(R.drawable.alerts_and_states_warning)
                    .setTicker(context.getString(R.string.need_to_update_message))
                    .setAutoCancel(false)
                    .setContentIntent(pendingIntent).build();
            // NO_CLEAR and ONGOING_EVENT keep the notice from being dismissed by the user. The
            // fixed NOTIFICATION_ID makes repeated calls replace it rather than add another.
            notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
            notification.defaults |= Notification.DEFAULT_SOUND;
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }






    /**
     * Wraps every exception from uploadData, including NPException and runtime exceptions, in
     * ParseException, because that is the only type onPerformSync catches.
     */
    private void synchronization() throws ParseException {
        try {
            uploadData();
            // The icon service starts only when the upload returns normally. Exceptions from the
            // upload are logged here and passed on to onPerformSync, which records the sync as
            // not complete.
            Intent i = new Intent(getContext(), SyncIcon.class);
            getContext().startService(i);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ParseException(e);
        }
    }

    /**
     * Applies one server-confirmed place. If it is marked deleted and not dirty, the local row is
     * removed; otherwise the backend id and the server timestamps are written to the row with the
     * same _id.
     */
    private void placeSyncCompleted(ParseObject parseObject) {
        Place place = new Place(parseObject);
        if (place.isDeleted && !place.isDirty) {
            context.getContentResolver().delete(Place.ContentDescription.SYNC_ADAPTER_CONTENT_URI, "_id=?", new String[]{place.id.toString()});
        } else {
            ContentValues contentValues = new ContentValues();
            contentValues.put("object_id", place.objectId);
            contentValues.put("updatedAt", parseObject.getUpdatedAt().getTime());
            contentValues.put("createdAt", parseObject.getCreatedAt().getTime());
            // Reads the current local row so its timestamp can be compared with the one the server
            // echoed back.
            Place placeOld = Place.get(context, place.id);
            //clear dirty flag only if the local copy wasn't changed after the uploaded one
            if (placeOld.localUpdatedAt <= place.localUpdatedAt) {
                // Example: the uploaded copy has localUpdatedAt 1000 but the local row now has
                // 1200. Since 1200 <= 1000 is false, the row stays dirty and is sent again in the
                // next round.
                contentValues.put("is_dirty", false);
            }
            context.getContentResolver().update(Place.ContentDescription.CONTENT_URI, contentValues, "_id=?", new String[]{place.id.toString()});
        }
    }

    /**
     * Same rule as placeSyncCompleted, but the backend id goes into the objectId column and the
     * local copy is looked up by category instead of by _id.
     */
    private void categorySyncCompleted(ParseObject parseObject) {
        CategoryBlock categoryBlock = new CategoryBlock(parseObject);
        if (categoryBlock.isDeleted && !categoryBlock.isDirty) {
            context.getContentResolver().delete(CategoryBlock.ContentDescription.SYNC_ADAPTER_CONTENT_URI, "_id=?", new String[]{categoryBlock.id.toString()});
        } else {
            ContentValues contentValues = new ContentValues();
            contentValues.put("objectId", categoryBlock.objectId);
            contentValues.put("updatedAt", parseObject.getUpdatedAt().getTime());
            contentValues.put("createdAt", parseObject.getCreatedAt().getTime());
            CategoryBlock category = CategoryBlock.get(context, categoryBlock.category);
            //clear dirty flag only if the local copy wasn't changed after the uploaded one
            if (category.localUpdatedAt <= categoryBlock.localUpdatedAt) {
                contentValues.put("is_dirty", false);
            }
            context.getContentResolver().update(CategoryBlock.ContentDescription.CONTENT_URI, contentValues, "_id=?", new String[]{categoryBlock.id.toString()});
        }
    }

    /**
     * Same rule; the local app is looked up by the server object's appId value, while the update
     * targets the row with app.id.
     */
    private void appSyncCompleted(ParseObject parseObject) {
        App app = new App(parseObject);
        if (app.isDeleted && !app.isDirty) {
            context.getContentResolver().delete(App.ContentDescription.SYNC_ADAPTER_CONTENT_URI, "_id=?", new String[]{app.id.toString()});
        } else {
            ContentValues contentValues = new ContentValues();
            contentValues.put("objectId", app.objectId);
            contentValues.put("updatedAt", parseObject.getUpdatedAt().getTime());
            contentValues.put("createdAt", parseObject.getCreatedAt().getTime());
            Long appId = parseObject.getLong("appId");
            App localApp = App.get(context, appId);
            //clear dirty flag only if the local copy wasn't changed after the uploaded one
            if (localApp.localUpdatedAt <= app.localUpdatedAt) {
                contentValues.put("is_dirty", false);
            }
            context.getContentResolver().update(App.ContentDescription.CONTENT_URI, contentValues, "_id=?", new String[]{app.id.toString()});
        }
    }

    /**
     * Same rule; the local device state is read with DeviceState.get, which takes no id, and
     * compared with the returned one.
     */
    private void deviceSyncCompleted(ParseObject parseObject) {
        DeviceState newDevice = new DeviceState(parseObject);
        if (newDevice.isDeleted && !newDevice.isDirty) {
            context.getContentResolver().delete(DeviceState.ContentDescription.SYNC_ADAPTER_CONTENT_URI, "_id=?", new String[]{newDevice.id.toString()});
        } else {
            ContentValues contentValues = new ContentValues();
            contentValues.put("objectId", newDevice.objectId);
            contentValues.put("updatedAt", parseObject.getUpdatedAt().getTime());
            contentValues.put("createdAt", parseObject.getCreatedAt().getTime());
            DeviceState oldDevice = DeviceState.get(context);
            //clear dirty flag only if the local copy wasn't changed after the uploaded one
            if (oldDevice.localUpdatedAt <= newDevice.localUpdatedAt) {
                contentValues.put("is_dirty", false);
            }
            context.getContentResolver().update(DeviceState.ContentDescription.CONTENT_URI, contentValues, "_id=?", new String[]{newDevice.id.toString()});
        }
    }

    /**
     * Locations marked deleted and not dirty are removed. Otherwise the local row is updated with
     * the values toContentValues builds from the returned location, with no timestamp comparison.
     */
    private void locationSyncCompleted(ParseObject parseObject) {
        Location location = new Location(parseObject);
        if (location.isDeleted && !location.isDirty) {
            context.getContentResolver().delete(Location.ContentDescription.SYNC_ADAPTER_CONTENT_URI, "_id=?", new String[]{location.id.toString()});
        } else {
            ContentValues contentValues = new ContentValues();
            contentValues.put("object_id", location.objectId);
            contentValues.put("is_dirty", location.isDirty);
            contentValues.put("updatedAt", parseObject.getUpdatedAt().getTime());
            contentValues.put("createdAt", parseObject.getCreatedAt().getTime());
            context.getContentResolver().update(Location.ContentDescription.CONTENT_URI, location.toContentValues(), "_id=?", new String[]{location.id.toString()});
        }
    }
}
