/*
 * Robolectric tests that drive the Tracking settings screen, the location updates, the stored
 * locations table, the map and the places table, and check what each one leaves in the content
 * provider or on the map. setUp resets the shared device-state row before each test. The static
 * helpers then supply the inputs: they switch location and tracking, grant premium, and feed fixes
 * through the shadowed LocationManager. Fixes reach the app only after LocatorHelper's updates
 * have been started. Background work is awaited by idling the main looper in short sleep-and-poll
 * loops until a row count, a polyline or a progress view changes.
 */
package com.dalbevel.kidslauncher.dexprotected.settings.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalbevel.kidslauncher.AppStartTest;
import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.content.DatabaseHelper;
import com.dalbevel.kidslauncher.content.DeviceState;
import com.dalbevel.kidslauncher.content.Location;
import com.dalbevel.kidslauncher.dexprotected.pincode.PinCodeActivity_;
import com.dalbevel.kidslauncher.dexprotected.prefs.TrialPref_;
import com.dalbevel.kidslauncher.dexprotected.settings.LocatorHelper;
import com.dalbevel.kidslauncher.dexprotected.settings.SettingsActivity_;
import com.dalbevel.kidslauncher.dexprotected.tracker.Place;
import com.dalbevel.kidslauncher.dexprotected.widgets.LocationErrorPopup;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.parse.ParseObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Location tracking: the Tracking screen's switch and notices, locations the device reports
 * (given to Robolectric's LocationManager) stored and aged out, the map, and places sync.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class LocationTrackingTest {
    /**
     * Base point for every reported fix, pressed point and place in these tests; positions are
     * always offsets north of it, with longitude unchanged.
     */
    static final double LAT = 55.75, LON = 37.61;
    /**
     * One hour in milliseconds, 3,600,000, used for fix ages and the premium end time.
     */
    static final long HOUR = 60 * 60 * 1000L;
    /**
     * Running elapsed-realtime clock in seconds for simulated fixes. It is static, so it keeps
     * rising across tests in the same run, and each fix is always later than the one before.
     */
    private static long sFixes;

    Application app;
    LocationManager lm;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        resetState(app);
    }

    /** Each test starts from a device row with a parent's PIN and tracking off. */
    static void resetState(Application app) {
        // Edits the shared device state and saves it through saveSync, so every test sees the same
        // PIN and tracking flag however the previous test left them.
        DeviceState state = DeviceState.get(app);
        state.pinCode = "1234";
        state.isTracking = false;
        state.saveSync(app);
    }

    static void idle() {
        // Runs every task queued on the main looper, so posted callbacks, fragment transactions
        // and loader results are delivered before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void setLocationOn(boolean on) {
        setLocationOn(lm, on);
    }

    static void setLocationOn(LocationManager lm, boolean on) {
        // Both the global location switch and the network provider are set, so a check of either
        // one gives the same answer.
        shadowOf(lm).setLocationEnabled(on);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    static void setTracking(Context context, boolean on) {
        DeviceState state = DeviceState.get(context);
        state.isTracking = on;
        state.saveSync(context);
    }

    /** A one-day premium, as the app grants for a share (test input: the paid state). */
    static void setPremium(Context context) {
        TrialPref_ trial = new TrialPref_(context);
        // The trial ends 86,400,000 ms, one day, from now, and the enabled flag is set alongside
        // it.
        trial.oneDayTrialEndTime().put(System.currentTimeMillis() + 24 * HOUR);
        trial.isOneDayTrialEnabled().put(true);
    }

    /** The device reports a fix metres north of (LAT, LON), taken agoMs ago. */
    static void report(LocationManager lm, double metresNorth, float accuracy, long agoMs) {
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        // Uses 111,320 metres per degree of latitude. For example, 100 m north adds about 0.000898
        // degrees.
        fix.setLatitude(LAT + metresNorth / 111320.0);
        fix.setLongitude(LON);
        fix.setAccuracy(accuracy);
        // Wall-clock time is the fix's age as stored in the table. Elapsed realtime, set below, is
        // independent of it.
        fix.setTime(System.currentTimeMillis() - agoMs);
        // The updates are asked at most once a minute, so each fix comes a minute after the last.
        sFixes += 61;
        // Converts the counter's seconds to nanoseconds. The long literal keeps the product from
        // overflowing int, so 61 s becomes 61,000,000,000 ns.
        fix.setElapsedRealtimeNanos(sFixes * 1000000000L);
        // Robolectric hands the fix only to listeners already registered on this LocationManager,
        // then idle lets anything they post run.
        shadowOf(lm).simulateLocation(fix);
        idle();
    }

    /** Location and tracking on, and one fix at (LAT, LON) an hour ago. */
    void trackedAnHourAgo() {
        setLocationOn(true);
        setTracking(app, true);
        // Registers the LocatorHelper singleton for updates. Without it, the report below reaches
        // no listener and nothing is stored.
        LocatorHelper.getInstance().startUpdates();
        report(lm, 0, 10, HOUR);
    }

    static double metresNorth(double latitude) {
        // Inverse of report's conversion. For example, LAT + 0.02 gives about 2226 m.
        return (latitude - LAT) * 111320.0;
    }

    static TrackingFragment openTrackingScreen() {
        // setup() takes the activity through create, start and resume, so its views and menu exist
        // before the click.
        SettingsActivity_ settings = Robolectric.buildActivity(SettingsActivity_.class).setup().get();
        settings.findViewById(R.id.menu_tracking).performClick();
        // Idling lets the fragment transaction started by the click commit, so findFragmentByTag
        // can find the fragment.
        idle();
        TrackingFragment fragment = (TrackingFragment) settings.getSupportFragmentManager()
                .findFragmentByTag(TrackingFragment.TAG);
        assertTrue(fragment.isResumed());
        return fragment;
    }

    /** Waits for the map's loader (a background query) to draw the track. */
    static GoogleMap drawnMap(TrackingFragment fragment) throws InterruptedException {
        GoogleMap map = fragment.mapFragment.getMap();
        // Polls at most 250 times at 20 ms, about 5 s, idling each time so that the loader's
        // result is delivered on the main thread.
        for (int i = 0; i < 250 && map.getPolylines().isEmpty(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertFalse("track drawn", map.getPolylines().isEmpty());
        return map;
    }

    /** Markers of recorded points (not the direction arrows or place pins). */
    static List<Marker> pointMarkers(GoogleMap map) {
        List<Marker> result = new ArrayList<Marker>();
        for (Marker marker : map.getMarkers()) {
            // Markers are told apart only by icon resource id. Arrows and place pins use other
            // drawables, so they are skipped.
            int icon = marker.getOptions().getIcon().getResourceId();
            if (icon == R.drawable.marker || icon == R.drawable.current_location_marker) {
                result.add(marker);
            }
        }
        return result;
    }

    static LocationErrorPopup notice(Activity activity) {
        idle();
        ViewGroup layout = (ViewGroup) activity.findViewById(R.id.location_map_notify_layout);
        // Returns null when no notice is attached. Only the first child is read, so a notice that
        // replaces another is expected to take its place.
        return layout.getChildCount() == 0 ? null : (LocationErrorPopup) layout.getChildAt(0);
    }

    static String title(LocationErrorPopup popup) {
        return ((TextView) popup.findViewById(R.id.info_toast_header)).getText().toString();
    }

    /**
     * The menu item saves on a background thread: the saved flag once it is as expected (or after
     * 2 s), read from the table so that the screen's cached device state stays the one it holds.
     */
    boolean savedTracking(boolean expected) throws Exception {
        // For expected false the wait looks for "is_tracking=0". The return value checks for 1, so
        // after a 2 s timeout it still reports what is actually stored.
        String saved = "is_tracking=" + (expected ? 1 : 0);
        for (int i = 0; i < 100 && rows(DeviceState.ContentDescription.CONTENT_URI, saved) == 0; i++) Thread.sleep(20);
        return rows(DeviceState.ContentDescription.CONTENT_URI, "is_tracking=1") > 0;
    }

    int rows(Uri uri, String selection) {
        // A null projection returns all columns. The cursor is closed after counting so repeated
        // polls don't leave cursors open.
        Cursor cursor = app.getContentResolver().query(uri, null, selection, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    int rowCount(String selection) {
        return rows(Location.ContentDescription.CONTENT_URI, selection);
    }

    @Test
    public void trackingMenuItemSwitchesAndSavesTrackingAndHomeScreenRestartsIt() throws Exception {
        setLocationOn(true);
        TrackingFragment fragment = openTrackingScreen();
        ShadowActivity settings = shadowOf(fragment.getActivity());

        settings.clickMenuItem(R.id.enable_tracking);
        assertTrue(savedTracking(true));
        // Saving tracking on also registers LocatorHelper as a location listener.
        assertTrue(shadowOf(lm).getRequestLocationUpdateListeners().contains(LocatorHelper.getInstance()));

        settings.clickMenuItem(R.id.enable_tracking);
        assertFalse(savedTracking(false));
        // Switching off removes every listener, not only LocatorHelper's.
        assertTrue(shadowOf(lm).getRequestLocationUpdateListeners().isEmpty());

        // With tracking saved on, the home screen starts the updates when it starts.
        setTracking(app, true);
        AppStartTest.startFromLauncher(app);
        assertTrue(shadowOf(lm).getRequestLocationUpdateListeners().contains(LocatorHelper.getInstance()));
    }

    @Test
    public void noticesTurnTrackingOnAskForPermissionAndOpenLocationSettings() throws Exception {
        // Location starts off, so once tracking is on the notice must point to the location
        // settings.
        setLocationOn(false);
        TrackingFragment fragment = openTrackingScreen();
        Activity activity = fragment.getActivity();
        // The first visit shows the help; its OK button brings the notice.
        activity.findViewById(R.id.help_ok).performClick();
        LocationErrorPopup popup = notice(activity);
        assertEquals(app.getString(R.string.tracking_off_title), title(popup));
        // The menu item turns tracking on: location is off, so that notice replaces this one.
        shadowOf(activity).clickMenuItem(R.id.enable_tracking);
        assertTrue(savedTracking(true));
        assertEquals(app.getString(R.string.tracking_settings_title), title(notice(activity)));
        // Switching tracking off again brings back the tracking-off notice in place of the
        // settings one.
        shadowOf(activity).clickMenuItem(R.id.enable_tracking);
        assertFalse(savedTracking(false));
        popup = notice(activity);
        assertEquals(app.getString(R.string.tracking_off_title), title(popup));

        // The notice's button turns tracking on and requests fine location permission in the same
        // step.
        popup.findViewById(R.id.info_toast_button).performClick();
        assertTrue(savedTracking(true));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Location is off: the notice now leads to the location settings.
        popup = notice(activity);
        assertEquals(app.getString(R.string.tracking_settings_title), title(popup));
        popup.findViewById(R.id.info_toast_button).performClick();
        // The started request is kept so that its intent can be used to deliver the result back
        // below.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, request.intent.getAction());

        // Back from the settings with location on, the updates start.
        setLocationOn(true);
        // receiveResult matches the result to the earlier request by its intent, so the screen
        // gets it as that request's answer.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(shadowOf(lm).getRequestLocationUpdateListeners().contains(LocatorHelper.getInstance()));
    }

    @Test
    public void dismissedPermissionRequestCountsAsDeniedAndAsksAgain() throws Exception {
        setLocationOn(true);
        Activity activity = openTrackingScreen().getActivity();
        activity.findViewById(R.id.help_ok).performClick();
        notice(activity).findViewById(R.id.info_toast_button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request is interrupted: the system hands back no results.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[0]);
        // A different request object proves that a new permission request was made, not merely
        // that the old one remains.
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void reportedLocationsAreStoredWhileTrackingAndDayOldOnesRemovedAtPinScreen() throws Exception {
        setLocationOn(true);
        setTracking(app, true);
        AppStartTest.startFromLauncher(app);

        // One fix just over a day old and one just under it, so the cleanup below keeps exactly
        // one.
        report(lm, 0, 12, 25 * HOUR);
        report(lm, 100, 25, 23 * HOUR);
        Cursor cursor = app.getContentResolver().query(Location.ContentDescription.CONTENT_URI,
                Location.ContentDescription.PROJECTION, null, null, "time ASC");
        assertEquals(2, cursor.getCount());
        cursor.moveToLast();
        // Column indexes 5 to 8 follow Location.ContentDescription.PROJECTION's order: time,
        // latitude, longitude, accuracy.
        assertEquals(LAT + 100 / 111320.0, cursor.getDouble(6), 1e-9);
        assertEquals(LON, cursor.getDouble(7), 1e-9);
        assertEquals(25, cursor.getInt(8));
        // The stored time may differ from the expected one by up to 60,000 ms, one minute, because
        // the clock moved between report and query.
        assertEquals(System.currentTimeMillis() - 23 * HOUR, cursor.getLong(5), 60000);
        cursor.close();

        setTracking(app, false);
        // With tracking saved off, this fresh fix is not stored, and the count stays at 2.
        report(lm, 200, 10, 0);
        assertEquals(2, rowCount(null));

        Robolectric.buildActivity(PinCodeActivity_.class).setup();
        // Waits up to about 5 s for the PIN screen's background cleanup to delete the 25-hour-old
        // row.
        for (int i = 0; i < 250 && rowCount(null) == 2; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(1, rowCount(null));
        // The survivor is the 23-hour-old fix, found by its accuracy of 25.
        assertEquals(1, rowCount("accuracy=25"));
    }

    @Test
    public void mapShowsTrackGroupsAccuracyCirclesCurrentLocationAndPlaces() throws Exception {
        setPremium(app);
        setLocationOn(true);
        setTracking(app, true);
        LocatorHelper.getInstance().startUpdates();
        // The first two fixes are 20 m apart and are expected to form one group. Its marker sits
        // at their mean, 10 m north, with mean accuracy (10 + 30) / 2 = 20. The 1000 m fix is the
        // current location.
        report(lm, 0, 10, 3 * HOUR);
        report(lm, 20, 30, 2 * HOUR);
        report(lm, 1000, 40, HOUR);
        ContentValues place = new ContentValues();
        place.put("name", "School");
        place.put("is_dirty", 0);
        place.put("is_deleted", 0);
        // 0.02 degrees is about 2226 m north of the track. The place has no radius column set, and
        // the map shows it with a 100 m circle.
        place.put("lat", LAT + 0.02);
        place.put("lon", LON);
        app.getContentResolver().insert(Place.ContentDescription.CONTENT_URI, place);

        TrackingFragment fragment = openTrackingScreen();
        GoogleMap map = drawnMap(fragment);

        List<Marker> points = pointMarkers(map);
        assertEquals(2, points.size());
        assertEquals(10, metresNorth(points.get(0).getPosition().latitude), 0.5);
        assertEquals(R.drawable.current_location_marker, points.get(1).getOptions().getIcon().getResourceId());
        assertEquals(1000, metresNorth(points.get(1).getPosition().latitude), 0.5);
        // The polyline joins the group's point and the current point, so it has two vertices and
        // not three.
        assertEquals(2, map.getPolylines().get(0).getOptions().getPoints().size());

        // Accuracy circles: the group's mean (hidden), the current one's (shown), then the place's.
        List<Circle> circles = map.getCircles();
        assertEquals(3, circles.size());
        assertEquals(20, circles.get(0).getRadius(), 0.01);
        assertFalse(circles.get(0).isVisible());
        assertTrue(circles.get(1).isVisible());
        assertEquals(100, circles.get(2).getRadius(), 0.01);
        // Clicking the group's marker shows its circle and hides the current location's circle, so
        // only one accuracy circle is visible at a time.
        map.getOnMarkerClickListener().onMarkerClick(points.get(0));
        assertTrue(circles.get(0).isVisible());
        assertFalse(circles.get(1).isVisible());

        // The place pin is added after the track markers, so it is the last marker.
        Marker placeMarker = map.getMarkers().get(map.getMarkers().size() - 1);
        assertEquals("School", placeMarker.getTitle());

        fragment.getView().findViewById(R.id.current_location_button).performClick();
        // The button centres the camera on the current location marker at zoom 16.
        assertEquals(points.get(1).getPosition(), map.getCameraPosition().target);
        assertEquals(16, map.getCameraPosition().zoom, 0.01);
    }

    /** Long-presses the map at (metres north of LAT, LON) and waits for the name dialog's address lookup. */
    static AlertDialog pressPlace(TrackingFragment fragment, double metresNorth) throws InterruptedException {
        // Converts metres to latitude the same way report does, so distances match those of the
        // stored fixes and places.
        fragment.mapFragment.getMap().getOnMapLongClickListener()
                .onMapLongClick(new LatLng(LAT + metresNorth / 111320.0, LON));
        idle();
        // The name dialog is a DialogFragment found by the tag "placeName". Its AlertDialog
        // exposes the views and buttons used below.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) fragment.getFragmentManager()
                .findFragmentByTag("placeName")).getDialog();
        View progress = dialog.findViewById(R.id.progress);
        // The progress view stays visible while the address lookup runs. Waiting for it to leave
        // keeps the lookup's result from overwriting text set after it.
        for (int i = 0; i < 250 && progress.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(20);
            idle();
        }
        return dialog;
    }

    @Test
    public void longPressAddsANamedPlaceAndOnePressNearItRemovesIt() throws Exception {
        trackedAnHourAgo();
        TrackingFragment fragment = openTrackingScreen();
        GoogleMap map = drawnMap(fragment);
        // Counts taken before adding, so later checks compare against the track's own markers and
        // circles.
        int markers = map.getMarkers().size(), circles = map.getCircles().size();

        // Away from any place: a new place is stored and its dialog offers the default name.
        AlertDialog dialog = pressPlace(fragment, 2000);
        EditText input = (EditText) dialog.findViewById(R.id.text);
        assertEquals(app.getString(R.string.new_place), input.getText().toString());
        input.setText("School");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A place created on the device is stored dirty, so the next sync sends it.
        assertEquals(1, rows(Place.ContentDescription.CONTENT_URI, "name='School' AND is_dirty=1"));
        assertEquals(markers + 1, map.getMarkers().size());
        assertEquals("School", map.getMarkers().get(markers).getTitle());
        assertEquals(circles + 1, map.getCircles().size());

        // 50 m from it: the same place opens, and Remove marks it deleted and takes it off the map.
        dialog = pressPlace(fragment, 2050);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The normal URI hides deleted rows, while the sync adapter URI still returns the row,
        // marked deleted and dirty so the deletion can be sent.
        assertEquals(0, rows(Place.ContentDescription.CONTENT_URI, null));
        assertEquals(1, rows(Place.ContentDescription.SYNC_ADAPTER_CONTENT_URI, "is_deleted=1 AND is_dirty=1"));
        assertEquals(markers, map.getMarkers().size());
        assertEquals(circles, map.getCircles().size());
    }

    /** A device whose address lookup has no backend: it answers null, not a list. */
    @Implements(Geocoder.class)
    public static class NoGeocoderBackend {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Geocoder.getFromLocation normally returns a list. This shadow returns null to test
            // the screen's handling of a lookup with no backend.
            return null;
        }
    }

    @Test
    @Config(shadows = NoGeocoderBackend.class)
    public void placeDialogKeepsTheDefaultNameWhenTheLookupHasNoBackend() throws Exception {
        trackedAnHourAgo();
        TrackingFragment fragment = openTrackingScreen();
        drawnMap(fragment);
        AlertDialog dialog = pressPlace(fragment, 2000);
        // Progress gone means the lookup finished, and the default name was left in place.
        assertEquals(View.GONE, dialog.findViewById(R.id.progress).getVisibility());
        assertEquals(app.getString(R.string.new_place), ((EditText) dialog.findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void placesComeFromServerAndRenamedOnesGoUpDirty() throws Exception {
        setPremium(app);
        trackedAnHourAgo();

        // A place the server sends: stored clean under a new local id, which goes back to it.
        ParseObject fromServer = new ParseObject("Place");
        fromServer.setObjectId("place1");
        fromServer.put("name", "Park");
        fromServer.put("lat", LAT + 0.01);
        fromServer.put("lon", LON);
        ArrayList<ParseObject> toSave = new ArrayList<ParseObject>();
        // Stores the server's object as a new row and appends the object to toSave with the new
        // local id under PARSE_ID_ALIAS, so the id can be sent back.
        Place.saveUpdatedPlace(app, fromServer, toSave);
        assertEquals(1, toSave.size());
        long id = fromServer.getLong(Place.PARSE_ID_ALIAS);
        assertTrue(id > 0);
        // A row that came from the server is stored clean, so it has nothing to upload.
        assertEquals(0, Place.getDirtyObjects(app).length());

        // Renamed on the map (offline): the row turns dirty and is sent with the next sync.
        TrackingFragment fragment = openTrackingScreen();
        GoogleMap map = drawnMap(fragment);
        Place park = Place.get(app, id);
        park.setName("Playground");
        // The renamed place comes back as if from the edit screen, with request code 100 and the
        // place in the "point" extra.
        fragment.onActivityResult(100, Activity.RESULT_OK, new Intent().putExtra("point", park));
        assertEquals("Playground", map.getMarkers().get(map.getMarkers().size() - 1).getTitle());
        JSONArray dirty = Place.getDirtyObjects(app);
        assertEquals(1, dirty.length());
        JSONObject item = dirty.getJSONObject(0);
        // The dirty item carries both the local id and the server's objectId, linking the two
        // copies.
        assertEquals(id, item.getLong(Place.PARSE_ID_ALIAS));
        assertEquals("place1", item.getString("objectId"));
        assertEquals("Playground", item.getString("name"));

        // The server's copy of a known id updates that row and leaves it clean.
        ParseObject changed = new ParseObject("Place");
        changed.setObjectId("place1");
        changed.put(Place.PARSE_ID_ALIAS, id);
        changed.put("name", "Big park");
        changed.put("lat", LAT + 0.01);
        changed.put("lon", LON);
        Place.saveUpdatedPlace(app, changed, toSave);
        // Each saveUpdatedPlace call appends to the same list, so it now holds both objects.
        assertEquals(2, toSave.size());
        assertEquals(0, Place.getDirtyObjects(app).length());
        assertEquals("Big park", Place.get(app, id).getName());
    }

    @Test
    public void appUpdateOpensTheDatabaseWithItsPlaces() {
        ContentValues place = new ContentValues();
        place.put("name", "School");
        place.put("is_dirty", 0);
        place.put("is_deleted", 0);
        app.getContentResolver().insert(Place.ContentDescription.CONTENT_URI, place);
        // The app is updated: its next start finds the database one version older than itself.
        DatabaseHelper helper = DatabaseHelper.getInstance(app);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Lowering the stored version by one makes the next open run the helper's upgrade from the
        // previous version.
        db.setVersion(db.getVersion() - 1);
        // Closing the helper forces the query below to reopen the database, which runs that
        // upgrade.
        helper.close();
        // The place row inserted before the upgrade is still readable afterwards.
        assertEquals(1, rows(Place.ContentDescription.CONTENT_URI, "name='School'"));
    }
}
