/*
 * Shows the tracked device's recent location history on a Google map and lets the user switch
 * tracking on or off and name places. onCreateView adds a child SupportMapFragment, and onStart
 * takes its map, but only when Google Play services are available. onStart then wires the map's
 * listeners and starts loader 0, whose location rows onLoadFinished groups and draws as markers,
 * direction arrows, accuracy circles and a line. Tracking state lives in the shared DeviceState
 * instance, and each change is saved and mirrored by starting or stopping LocatorHelper updates.
 * Notices in location_map_notify_layout and the fine-location permission flow steer the user
 * toward a working setup.
 */
package com.dalbevel.kidslauncher.dexprotected.settings.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.content.DeviceState;
import com.dalbevel.kidslauncher.content.Location;
import com.dalbevel.kidslauncher.dexprotected.settings.LocatorHelper;
import com.dalbevel.kidslauncher.dexprotected.settings.SettingsActivity;
import com.dalbevel.kidslauncher.dexprotected.tracker.MarkerGroup;
import com.dalbevel.kidslauncher.dexprotected.tracker.Place;
import com.dalbevel.kidslauncher.dexprotected.tracker.PlaceController;
import com.dalbevel.kidslauncher.dexprotected.tracker.PlaceNameFragment;
import com.dalbevel.kidslauncher.dexprotected.utils.NPException;
import com.dalbevel.kidslauncher.dexprotected.utils.PermissionsUtils;
import com.dalbevel.kidslauncher.dexprotected.utils.Utils;
import com.dalbevel.kidslauncher.dexprotected.views.HelpOverlay;
import com.dalbevel.kidslauncher.dexprotected.widgets.LocationErrorPopup;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TrackingFragment extends SettingsFragment implements LoaderManager.LoaderCallbacks<Cursor>, LocatorHelper.LocatorStatesListener {

    public static final String TAG = "trackingFragment";
    /**
     * Requested with REQUEST_PERMISSIONS; the answer arrives in onRequestPermissionsResult.
     */
    private static String[] PERMISSIONS = { Manifest.permission.ACCESS_FINE_LOCATION };
    private static final int REQUEST_PERMISSIONS = 1;
    private static final String HELP_TAG = "locatorHelp";
    /**
     * Request code given to the place dialog as its target request code and matched in
     * onActivityResult.
     */
    private static final int PLACE_NAME_DIALOG = 100;

    /**
     * Created in onCreateView, read in onStart and onResume, and set to null in onDestroy.
     */
    SupportMapFragment mapFragment;
    /**
     * Stays null until onStart finds Play services available; onLoadFinished draws nothing while
     * it is null.
     */
    private GoogleMap map;

    /**
     * Static, so once the "point found" toast has been shown it stays false for the rest of the
     * process, across fragment instances.
     */
    public static boolean showToast = true;
    /**
     * Metres, since it is compared with Location.distanceTo results.
     */
    private static final double MIN_DISTANCE = 50;

    private PlaceController placeController;

    /**
     * Group markers in drawing order, so the last entry is the marker drawn as the current
     * location; arrow markers are not stored here.
     */
    private List<Marker> markers = new ArrayList<>();
    /**
     * Links each group marker to its accuracy circle, so a marker click can show only that
     * marker's circle.
     */
    private HashMap<Marker, Circle> mAccuracyRadius = new HashMap<>();
    /**
     * True from onStart until the first load finishes, which keeps showSearchingPointsMessage
     * silent before any data has arrived.
     */
    private boolean mIsLoading = false;

    /**
     * LocatorHelper state callbacks are accepted but ignored, and onPause sets the helper's
     * listener to null.
     */
    @Override
    public void onConnected() {

    }

    @Override
    public void onServiceError(ConnectionResult connectionResult) {
    }

    @Override
    public void onGeolocationError() {

    }

    @Override
    public void stateChanged(LocatorHelper.State state) {

    }

    private int getActionTitle() {
        return R.string.menu_tracking;
    }

    /**
     * Picks one of three notices: enable location services when tracking is on but location is
     * off, enable tracking when tracking is off and Play services work, otherwise hide them all.
     */
    private void checkTracking() {
        final DeviceState state = DeviceState.getInstance(getActivity());
        if (state.isTracking && !isGeolocationEnabled(getActivity())) {
            /*
            Tracking is on but location services are off.
            Show notify that "Current location disabled. Enable?"
             */
            Utils.showGeoLocationNotify(getActivity(),
                    (ViewGroup) getActivity().findViewById(R.id.location_map_notify_layout), new LocationErrorPopup.ErrorPopupListener() {
                @Override
                public void onButtonClick() {
                    goToSettings();
                }
            });
        } else if (!state.isTracking && isGooglePlayEnabled) {
            /* Tracking is off.
            Show notify that "Enable Tracking?"
             */
            Utils.showTrackingNotify(getActivity(), (ViewGroup) getActivity().findViewById(R.id.location_map_notify_layout), new LocationErrorPopup.ErrorPopupListener() {
                @Override
                public void onButtonClick() {
                    // The map is cleared only when updates really started, so old points vanish
                    // before fresh ones load.
                    if (startGeolocation(state)) {
                        clearMap();
                    }
                    hideTrackingNotify();
                    // Runs again so the notice matches the new state; for example, if location
                    // services are off, the enable-location notice replaces the enable-tracking
                    // one.
                    checkTracking();
                    // The return value is kept for onRequestPermissionsResult, which uses it to
                    // choose between asking again and showing the settings snackbar.
                    isSecondRequestPermissions = PermissionsUtils.checkPermissions(TrackingFragment.this, PERMISSIONS, REQUEST_PERMISSIONS, R.string.request_permissions);
                    }
            });
        } else {
            //hide all notify
            hideTrackingNotify();
        }
    }

    /**
     * map.clear removes every marker, arrow, circle and the line at once, and the two lists are
     * emptied to match; mAccuracyRadius is cleared separately in onLoadFinished.
     */
    private void clearMap() {
            map.clear();
            markers.clear();
            placeController.clear();
    }

    /**
     * After hiding the notices, an empty map brings up the searching message, subject to the
     * checks in showSearchingPointsMessage.
     */
    public void hideTrackingNotify() {
        Utils.hideTrackingNotify();
        if (markers != null) {
            if (markers.size() == 0) {
                showSearchingPointsMessage();
            }
        }
    }

    /**
     * The tracking flag is set and saved before location services are checked, so it stays on even
     * when this returns false; true means LocatorHelper updates were started.
     */
    public boolean startGeolocation(DeviceState deviceState) {
        deviceState.isTracking = true;
        try {
            // A failed save is only printed, so the menu refresh and the update start still
            // happen.
            deviceState.saveToParse(getActivity(), getInterfaceToActivity().isSyncEnabled(deviceState));
        } catch (NPException e) {
            e.printStackTrace();
        }
        // Rebuilds the options menu so onCreateOptionsMenu retitles the tracking item.
        getActivity().supportInvalidateOptionsMenu();
        if (isGeolocationEnabled(getActivity())) {
            LocatorHelper helper = LocatorHelper.getInstance();
            helper.startUpdates();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onDestroy() {
        mapFragment = null;
        super.onDestroy();
    }


    @Override
    public void onStart() {
        super.onStart();

        int googlePlayAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        if (googlePlayAvailable != ConnectionResult.SUCCESS) {
            isGooglePlayEnabled = false;
            if(getView() != null) {
                getView().findViewById(R.id.current_location_button).setVisibility(View.GONE);
            }
            // When services are unavailable, the map, listeners and loader are never set up, and
            // only the Play services error dialog is shown.
            GooglePlayServicesUtil.getErrorDialog(googlePlayAvailable,
                    getActivity(), 1122).show();

        } else {
            // Set before the loader starts so that no "no locations" notice appears while the
            // first query runs.
            mIsLoading = true;
            // Relies on mapFragment having been added in onCreateView.
            map = mapFragment.getMap();
            placeController =  new PlaceController(getActivity());
            // Each camera move passes the new zoom to the place controller.
            map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition position) {
                    placeController.zoomLevelChanged(position.zoom);
                }
            });

            // Hides every accuracy circle, then shows the clicked marker's circle if it has one;
            // clicking an arrow or place marker just hides them all. Returning false keeps the
            // map's default click handling.
            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    for (Circle radius : mAccuracyRadius.values()) {
                        radius.setVisible(false);
                    }
                    Circle toShow = mAccuracyRadius.get(marker);
                    if (toShow != null) {
                        toShow.setVisible(true);
                    }
                    return false;
                }
            });
            // A long press opens the name dialog for the place within 100 m, or for a new place
            // stored at the point.
            map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                @Override
                public void onMapLongClick(LatLng point) {
                    Place place = placeController.getPlaceNearPoint(point);
                    if (place == null) {
                        place = new Place(point, getString(R.string.new_place));
                        // A new place is stored and drawn before the dialog opens, so cancelling
                        // the dialog, which deletes it in onActivityResult, removes it again.
                        placeController.addPlace(place, map);
                    }
                    Bundle args = new Bundle();
                    args.putParcelable(PlaceNameFragment.PLACE, place);
                    PlaceNameFragment dialog = new PlaceNameFragment();
                    dialog.setArguments(args);
                    // Makes the dialog's result come back through onActivityResult with
                    // PLACE_NAME_DIALOG.
                    dialog.setTargetFragment(TrackingFragment.this, PLACE_NAME_DIALOG);
                    dialog.show(getFragmentManager(), "placeName");
                }
            });
            // Loader id 0 is the one destroyed in onPause.
            getLoaderManager().initLoader(0, null, this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        // The place dialog returns the place under PLACE in both outcomes. OK renames it and
        // CANCELED deletes it, so data must not be null here.
        if (requestCode == PLACE_NAME_DIALOG) {
            if (resultCode == Activity.RESULT_OK){
                Place place = data.getParcelableExtra(PlaceNameFragment.PLACE);
                // The Place returned in the intent is matched to the stored place by id.
                placeController.setPlaceName(place.getId(), place.getName());
            }
            else if (resultCode == Activity.RESULT_CANCELED) //delete place
            {
                Place place = data.getParcelableExtra(PlaceNameFragment.PLACE);
                placeController.removePlace(place.getId());
            }
        }
    }

    /**
     * Repeats the Play services check without the error dialog and updates only the
     * current-location button. It resets the title and calls checkTracking only once the help
     * overlay has been seen; before that, the overlay's OK button runs checkTracking.
     */
    @Override
    public void onResume() {
        super.onResume();

        //check Google Play services availability
        int googlePlayAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        if (googlePlayAvailable !=ConnectionResult.SUCCESS) {
            isGooglePlayEnabled = false;
            if(getView() != null) {
                getView().findViewById(R.id.current_location_button).setVisibility(View.GONE);
            }
        } else {
            if(getView() != null) {
                getView().findViewById(R.id.current_location_button).setVisibility(View.VISIBLE);
            }
        }

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getActionTitle());
        setMapTransparent((ViewGroup) mapFragment.getView());
        ((SettingsActivity) getActivity()).enableMenu();
        if (HelpOverlay.wasShown(getActivity(), HELP_TAG)) {
            checkTracking();
        }
    }

    /**
     * Starts true and is set to false whenever the availability check fails. It hides the
     * current-location button and gates the enable-tracking and no-locations notices.
     */
    boolean isGooglePlayEnabled = true;

    /**
     * Walks the view tree depth first and gives each SurfaceView a transparent background.
     */
    private void setMapTransparent(ViewGroup group) {
        int childCount = group.getChildCount();
        for (int i = 0; i < childCount; i++) {

            View child = group.getChildAt(i);

            if (child instanceof ViewGroup) {
                setMapTransparent((ViewGroup) child);
            } else if (child instanceof SurfaceView) {

                child.setBackgroundColor(Color.TRANSPARENT);
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.location, container, false);

        // A new SupportMapFragment is created each time the view is built and hosted in
        // map_fragment_lay through the child fragment manager.
        mapFragment = SupportMapFragment.newInstance();
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.map_fragment_lay, mapFragment).commit();

        View currentLocationButton = fragmentView.findViewById(R.id.current_location_button);

        currentLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveCameraToCurrentLocation();
            }
        });

        // Keeps the button hidden when an earlier availability check has already failed.
        if(!isGooglePlayEnabled) {
            currentLocationButton.setVisibility(View.GONE);
        }
        // Pressing OK on the overlay runs checkTracking through helpListener.
        HelpOverlay.initializeOverlay((ViewGroup) fragmentView, HELP_TAG, R.layout.locator_help, helpListener);
        return fragmentView;
    }

    private HelpOverlay.OkClickListener helpListener = new HelpOverlay.OkClickListener() {
        @Override
        public void onOkClick() {
            checkTracking();
        }
    };

    /**
     * Zooms to level 16 on the newest group marker, and does nothing when no markers are drawn.
     */
    private void moveCameraToCurrentLocation() {
        if (markers.size() > 0) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(markers.get(markers.size() - 1).getPosition(), 16));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.tracking_settings, menu);
        DeviceState deviceState = DeviceState.getInstance(getActivity());
        MenuItem trackingItem = menu.findItem(R.id.enable_tracking);
        // The item title shows the action that a tap would perform.
        if (deviceState.isTracking) {
            trackingItem.setTitle(R.string.disable_tracking);
        } else {
            trackingItem.setTitle(R.string.enable_tracking);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The tracking item flips the shared flag, saves it, and starts or stops updates. It retitles
     * the item directly, then refreshes the notices; turning tracking off, for example, stops
     * updates and brings back the enable-tracking notice when Play services work.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;
        switch (item.getItemId()) {
            case R.id.enable_tracking:
                final DeviceState deviceState = DeviceState.getInstance(getActivity());
                deviceState.isTracking = !deviceState.isTracking;
                try {
                    deviceState.saveToParse(getActivity(), getInterfaceToActivity().isSyncEnabled(deviceState));
                } catch (NPException e) {
                    e.printStackTrace();
                }
                LocatorHelper helper = LocatorHelper.getInstance();
                if (deviceState.isTracking) {
                    helper.startUpdates();
                    item.setTitle(R.string.disable_tracking);
                } else {
                    helper.stopUpdates();
                    item.setTitle(R.string.enable_tracking);
                }
                hideTrackingNotify();
                checkTracking();
                result = true;
                break;
            case R.id.show_help:
                // Shows the help overlay again with the same OK listener.
                HelpOverlay.showOverlay((ViewGroup) getView(), HELP_TAG, R.layout.locator_help, helpListener);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    @Override
    public void onPause() {
        super.onPause();
        Utils.hideTrackingNotify();
        // Destroying the loader means no load results arrive while the fragment is paused.
        getLoaderManager().destroyLoader(0);
        LocatorHelper.getInstance().setLocatorStatesListener(null);

    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        //premium users get all points of the last 12 hours, others only the latest one
        String limit = getInterfaceToActivity().getPremiumHelper().isPremium() ? "ASC" : "DESC LIMIT 1";
        // The cutoff is twelve hours back in milliseconds: 12 * 60 * 60 * 1000 = 43,200,000 ms
        // before now.
        long timeToDisplay = System.currentTimeMillis() - 12 * 60 * 60 * 1000;
        // The sort string does double duty: "time ASC" returns every row in time order, while
        // "time DESC LIMIT 1" appends a row limit so only the newest row comes back.
        CursorLoader loader = new CursorLoader(getActivity(), Location.ContentDescription.CONTENT_URI, Location.ContentDescription.PROJECTION, "time" + ">=" + timeToDisplay, null, "time" + " " + limit);
        return loader;
    }

    /**
     * Rebuilds the map from scratch. Rows are walked in cursor order, and each row joins the
     * current group when it lies within MIN_DISTANCE of the group's position. Otherwise the group
     * is drawn as a normal marker and a new group starts. The group open at the last row is drawn
     * as the current marker. Example: A, then B 30 m from the group, then C 80 m away gives group
     * {A,B} as a plain marker and C as the current one.
     */
    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> cursorLoader, Cursor cursor) {

        mIsLoading = false;

        if (map != null) {
            mAccuracyRadius.clear();
            clearMap();
            MarkerGroup group = null;
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            PolylineOptions line = new PolylineOptions();
            if (cursor.getCount() > 0) {
                showSearchCompleteToast();
                hideSearchingPointsMessage();
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Columns are read by index, so these positions depend on the order of
                    // Location.ContentDescription.PROJECTION.
                    double lat = cursor.getDouble(6),
                            lon = cursor.getDouble(7);
                    long time = cursor.getLong(5);
                    int accuracy = cursor.getInt(8);
                    android.location.Location loc = new android.location.Location("point");
                    loc.setAccuracy(accuracy);
                    loc.setLatitude(lat);
                    loc.setLongitude(lon);
                    loc.setTime(time);
                    if (group == null) {
                        group = new MarkerGroup(loc);
                        // With a single row, the first row is also the last, so it is drawn at
                        // once as the current marker.
                        if (cursor.isLast())
                            addMarker(boundsBuilder, group, line, true);
                    } else {
                        android.location.Location position = new android.location.Location("point");
                        position.setLatitude(group.getPosition().latitude);
                        position.setLongitude(group.getPosition().longitude);

                        if (loc.distanceTo(position) < MIN_DISTANCE) {
                            group.addLocation(loc);

                            if (cursor.isLast())
                                addMarker(boundsBuilder, group, line, true);
                        } else {
                            addMarker(boundsBuilder, group, line, false);
                            group = new MarkerGroup(loc);
                            if (cursor.isLast())
                                addMarker(boundsBuilder, group, line, true);
                        }
                    }
                    cursor.moveToNext();
                }

                // The line is added only after every group point has been collected in addMarker.
                map.addPolyline(line.width(Utils.dpTOpx(4, getActivity())).color(0xFF00AEEF));

                // One marker gets the fixed zoom; with more, the camera fits all markers with 50
                // dp padding.
                if (markers.size() == 1) {
                    moveCameraToCurrentLocation();
                } else {
                    try {
                        map.moveCamera(CameraUpdateFactory
                                .newLatLngBounds(boundsBuilder.build(), Utils.dpTOpx(50, getActivity())));
                    } catch (IllegalStateException e) {
                        // newLatLngBounds throws IllegalStateException before the map has a layout
                        // size, so the same bounds are applied once the map reports it has loaded.
                        final LatLngBounds.Builder finalBoundsBuilder = boundsBuilder;
                        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                            @Override
                            public void onMapLoaded() {

                                map.moveCamera(CameraUpdateFactory
                                        .newLatLngBounds(finalBoundsBuilder.build(), Utils.dpTOpx(50, getActivity())));
                            }
                        });
                    }
                }
            } else {
                // mIsLoading is already false here, so the searching message can appear.
                showSearchingPointsMessage();
            }

            // Places are redrawn after each rebuild because clearMap also emptied the place
            // controller.
            placeController.loadPlaces(map);

        }

    }

    /**
     * Returns early when detached. Otherwise it shows the toast at most once per process, and only
     * while tracking and location services are both on.
     */
    private void showSearchCompleteToast() {
        if(getActivity()==null){
            return;
        }
        if(showToast && isGeolocationEnabled(getActivity())) {   //check if local geolocation is enabled
            DeviceState state = DeviceState.getInstance(getActivity());
            if(state.isTracking) {
                Toast.makeText(getActivity(), R.string.tracking_point_found, Toast.LENGTH_SHORT).show();
                showToast = false;
            }
        }
    }

    private void hideSearchingPointsMessage(){
        Utils.hideTrackingNoLocationsNotify();
    }

    /**
     * Shows the no-locations notice only after loading ends, and only while tracking is on and
     * both Play services and location services are available.
     */
    private void showSearchingPointsMessage(){
        if(!mIsLoading) {
            final DeviceState state = DeviceState.getInstance(getActivity());
            if (state.isTracking && isGooglePlayEnabled && isGeolocationEnabled(getActivity())) {
                Utils.showTrackingNoLocationsNotify(getActivity(), (ViewGroup) getActivity().findViewById(R.id.location_map_notify_layout));
            }
        }
    }

    /**
     * Gives the direction of travel from first to second in degrees clockwise from north, treating
     * raw latitude and longitude differences as flat x and y. acos gives the angle from the
     * east–west axis in 0–90, and the sign cases map it to a quadrant. Example: second due north
     * gives dX 0 and dY -1, so beta 90 becomes 90 - 90 = 0; due east gives dX -1 and beta 0 + 90 =
     * 90.
     */
    private float getAzimuth(LatLng first, LatLng second) {
        double beta;

        double dX = first.longitude - second.longitude;
        double dY = first.latitude - second.latitude;

        double dist = Math.sqrt(dX * dX + dY * dY);
        beta = Math.acos(Math.abs(dX)/dist);

        beta = Math.toDegrees(beta);

        if (dX > 0) {
            if (dY < 0) {
                beta += 270;
            } else beta = 270 - beta;
        } else {
            if (dY < 0) {
                beta = 90 - beta;
            } else {
                beta += 90;
            }
        }
        return (float) beta;
    }

    /**
     * Draws one group. The current marker uses its own icon anchored near the icon's bottom edge,
     * and its accuracy circle starts visible. From the second marker on, a flat arrow rotated by
     * getAzimuth sits at the midpoint between the previous and new markers. Each marker also
     * extends the camera bounds and adds a point to the line.
     */
    private void addMarker(LatLngBounds.Builder boundsBuilder, MarkerGroup group, PolylineOptions line, boolean isCurrentMarker) {
        BitmapDescriptor icon;
        float anchorX = 0.5f, anchorY = 0.5f;
        if (isCurrentMarker) {
            icon = BitmapDescriptorFactory.fromResource(R.drawable.current_location_marker);
            anchorY = 0.9f;
        } else {
            icon = BitmapDescriptorFactory.fromResource(R.drawable.marker);
        }
        Marker marker = map.addMarker(group.createMarker().icon(icon).anchor(anchorX, anchorY));

        markers.add(marker);
        if (markers.size() > 1) {
            Marker previousMarker = markers.get(markers.size() - 2);
            map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.tracking_arrow)).anchor(0.5f, 0.5f)
            .position(new LatLng((previousMarker.getPosition().latitude + marker.getPosition().latitude)/2, (previousMarker.getPosition().longitude + marker.getPosition().longitude)/2))
            .rotation(getAzimuth(previousMarker.getPosition(), marker.getPosition())).flat(true));
        }
        boundsBuilder.include(marker.getPosition());
        // The circle radius is the group's accuracy, in metres as CircleOptions expects.
        mAccuracyRadius.put(marker, map.addCircle(new CircleOptions().center(group.getPosition()).radius(group.getAccuracy()).strokeWidth(0).fillColor(0x8000BFFF).visible(isCurrentMarker)));
        line.add(marker.getPosition());
    }

    /**
     * Nothing to release, since the cursor is used only inside onLoadFinished.
     */
    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> cursorLoader) {
    }

    /**
     * Opening the menu hides any permission snackbar.
     */
    @Override
    public void setActionBarThenMenuOpen() {
        super.setActionBarThenMenuOpen();
        PermissionsUtils.hideSnackbar();
        if (snackbar != null) {
            snackbar.dismiss();
        }
    }

    /**
     * Closing the menu restores the title and asks for location permission again while tracking is
     * on.
     */
    @Override
    public void setActionBarThenMenuClosed() {
        super.setActionBarThenMenuClosed();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getActionTitle());
        if (DeviceState.getInstance(getContext()).isTracking) {
            isSecondRequestPermissions = PermissionsUtils.checkPermissions(this, PERMISSIONS, REQUEST_PERMISSIONS, R.string.request_permissions);
        }
    }

    /**
     * Set to null by its dismiss callback, so the menu-open handler only dismisses a snackbar that
     * is still showing.
     */
    private Snackbar snackbar;
    private int permissionDenialCount = 0;
    private boolean isSecondRequestPermissions = false;


    /**
     * A grant starts geolocation and clears the map when updates actually started. On denial, the
     * user is asked again until the count reaches 2 or isSecondRequestPermissions is true. After
     * that, an indefinite snackbar offers the app's settings screen. Example with checkPermissions
     * returning false: first denial sets count 1, second sets 2, third shows the snackbar.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS: {
                if (PermissionsUtils.checkGrantResults(grantResults)) {
                    if (startGeolocation(DeviceState.getInstance(getContext()))) {
                        clearMap();
                    }
                } else {
                    if (isSecondRequestPermissions || permissionDenialCount >= 2) {
                        if (getView() != null) {
                            snackbar = Snackbar.make(getView(), R.string.request_permissions, Snackbar.LENGTH_INDEFINITE).setAction(android.R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    // A "package:" URI makes the settings screen open on this
                                    // app's details page.
                                    Uri uri = Uri.parse("package:" + getContext().getPackageName());
                                    intent.setData(uri);
                                    startActivity(intent);
                                }
                            });
                            snackbar.setCallback(new Snackbar.Callback() {
                                @Override
                                public void onDismissed(Snackbar snackbar, int event) {
                                    super.onDismissed(snackbar, event);
                                    TrackingFragment.this.snackbar = null;
                                }
                            });
                            snackbar.show();
                        }
                    } else {
                        permissionDenialCount++;
                        isSecondRequestPermissions = PermissionsUtils.checkPermissions(this, PERMISSIONS, REQUEST_PERMISSIONS, R.string.request_permissions);
                    }
                }
            }
            break;
            default:
                // Other request codes go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
