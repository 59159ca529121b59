package com.dalbevel.kidslauncher.dexprotected.tracker;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Neighbouring recorded locations (TrackingFragment adds those within 50 m of the group's
 * position) shown as one marker at their mean position.
 */
public class MarkerGroup {

    private List<Location> locations = new ArrayList<>();

    public MarkerGroup(Location location) {
        addLocation(location);
    }

    public void addLocation(Location location) {
        locations.add(location);
    }

    /**
     * The mean latitude and longitude of the group's locations.
     */
    public LatLng getPosition() {
        double lat = 0;
        double lon = 0;
        for (Location location : locations) {
            lat += location.getLatitude();
            lon += location.getLongitude();
        }
        return new LatLng(lat / locations.size(), lon / locations.size());
    }

    /**
     * The mean accuracy of the group's locations, in metres.
     */
    public double getAccuracy() {
        double accuracy = 0;
        for (Location location : locations) {
            accuracy += location.getAccuracy();
        }
        return accuracy / locations.size();
    }

    /**
     * Marker options placed at the group's position; the caller sets icon and anchor.
     */
    public MarkerOptions createMarker() {
        return new MarkerOptions().position(getPosition());
    }
}
