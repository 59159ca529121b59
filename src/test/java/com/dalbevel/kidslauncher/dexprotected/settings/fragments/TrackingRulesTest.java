package com.dalbevel.kidslauncher.dexprotected.settings.fragments;

import static com.dalbevel.kidslauncher.dexprotected.settings.fragments.LocationTrackingTest.HOUR;
import static com.dalbevel.kidslauncher.dexprotected.settings.fragments.LocationTrackingTest.drawnMap;
import static com.dalbevel.kidslauncher.dexprotected.settings.fragments.LocationTrackingTest.metresNorth;
import static com.dalbevel.kidslauncher.dexprotected.settings.fragments.LocationTrackingTest.openTrackingScreen;
import static com.dalbevel.kidslauncher.dexprotected.settings.fragments.LocationTrackingTest.pointMarkers;
import static com.dalbevel.kidslauncher.dexprotected.settings.fragments.LocationTrackingTest.report;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.location.LocationManager;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.content.Location;
import com.dalbevel.kidslauncher.dexprotected.settings.LocatorHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The rules the tracking map rests on: the 12-hour window, free users' newest point only, and
 * points grouped while within 50 m of their group's mean position.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class TrackingRulesTest {
    Application app;
    LocationManager lm;

    /**
     * Runs before every test, so no fixes or premium status carry over from an earlier test. The
     * reset comes first so that the location and tracking switches set after it are not undone.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        LocationTrackingTest.resetState(app);
        LocationTrackingTest.setLocationOn(lm, true);
        LocationTrackingTest.setTracking(app, true);
        LocatorHelper.getInstance().startUpdates();
    }

    /**
     * Checks one marker's distance north of the origin to within 0.5 m, and checks its icon
     * resource.
     */
    static void assertNorth(double metres, Marker marker, int icon) {
        assertEquals(metres, metresNorth(marker.getPosition().latitude), 0.5);
        assertEquals(icon, marker.getOptions().getIcon().getResourceId());
    }

    @Test
    public void premiumMapGroupsPointsWithin50mOfGroupMeanInLast12Hours() throws Exception {
        LocationTrackingTest.setPremium(app);
        // This fix is 12 h 5 min old, just outside the 12-hour window, so the 5000 m point never
        // appears among the markers asserted below.
        report(lm, 5000, 10, 12 * HOUR + 5 * 60000);
        // 30 m from 0 joins (mean 15); 60 is 45 m from that mean and joins (mean 30); 90 is 60 m
        // away and starts a group; 200 is 110 m from 90 and is the last, current point.
        report(lm, 0, 10, 11 * HOUR + 55 * 60000);
        report(lm, 30, 10, 4 * HOUR);
        report(lm, 60, 10, 3 * HOUR);
        report(lm, 90, 10, 2 * HOUR);
        report(lm, 200, 10, HOUR);

        GoogleMap map = drawnMap(openTrackingScreen());
        List<Marker> points = pointMarkers(map);
        assertEquals(3, points.size());
        // The first group holds 0, 30 and 60, whose mean is (0 + 30 + 60) / 3 = 30, so its marker
        // sits at 30 m.
        assertNorth(30, points.get(0), R.drawable.marker);
        assertNorth(90, points.get(1), R.drawable.marker);
        assertNorth(200, points.get(2), R.drawable.current_location_marker);
        // The line runs through the three group markers, not through the five fixes inside the
        // window.
        assertEquals(3, map.getPolylines().get(0).getOptions().getPoints().size());
        // Two direction arrows join the three markers.
        assertEquals(5, map.getMarkers().size());
    }

    @Test
    public void freeUserMapShowsOnlyNewestPoint() throws Exception {
        report(lm, 0, 10, 2 * HOUR);
        report(lm, 1000, 35, HOUR);

        TrackingFragment fragment = openTrackingScreen();
        GoogleMap map = drawnMap(fragment);
        // No setPremium call, so only the newest fix (1000 m, one hour old) is drawn, and the
        // older 0 m fix is dropped.
        assertEquals(1, map.getMarkers().size());
        assertNorth(1000, map.getMarkers().get(0), R.drawable.current_location_marker);
        // The circle's radius is that fix's reported accuracy of 35.
        assertEquals(35, map.getCircles().get(0).getRadius(), 0.01);
        // Pressing the current-location button must move the camera target onto the newest point.
        fragment.getView().findViewById(R.id.current_location_button).performClick();
        assertEquals(1000, metresNorth(map.getCameraPosition().target.latitude), 0.5);
    }

    @Test
    public void directionArrowLiesBetweenPointsSouthAndWestOfZero() throws Exception {
        LocationTrackingTest.setPremium(app);
        double[][] points = {{-33.45, -70.66}, {-33.44, -70.65}};
        for (int i = 0; i < points.length; i++) {
            ContentValues row = new ContentValues();
            // i = 0 gives a time 2 h ago and i = 1 gives 1 h ago, so the rows are stored oldest
            // first.
            row.put("time", System.currentTimeMillis() - (2 - i) * HOUR);
            row.put("lat", points[i][0]);
            row.put("lon", points[i][1]);
            row.put("accuracy", 10);
            row.put("is_dirty", 1);
            row.put("is_deleted", 0);
            app.getContentResolver().insert(Location.ContentDescription.CONTENT_URI, row);
        }

        GoogleMap map = drawnMap(openTrackingScreen());
        // The two points, then the arrow between them.
        Marker arrow = map.getMarkers().get(2);
        assertEquals(R.drawable.tracking_arrow, arrow.getOptions().getIcon().getResourceId());
        // The arrow sits at the midpoint, (-33.45 + -33.44) / 2 = -33.445 and (-70.66 + -70.65) /
        // 2 = -70.655, and the tight tolerance requires that exact average for negative
        // coordinates too.
        assertEquals(-33.445, arrow.getPosition().latitude, 1e-9);
        assertEquals(-70.655, arrow.getPosition().longitude, 1e-9);
    }
}
