// Stand-in for Google Play services' com.google.android.gms.maps.model.Marker (Play services cannot be had here).
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A marker on a GoogleMap stand-in. It holds its MarkerOptions, which the setters change, and
 * remove() takes it out of the map's marker list.
 */
public final class Marker {
    private final MarkerOptions options;
    private final List<Marker> owner;

    /**
     * owner is the map's list this marker was added to.
     */
    public Marker(MarkerOptions options, List<Marker> owner) {
        this.options = options;
        this.owner = owner;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public void setTitle(String title) {
        options.title(title);
    }

    public void setIcon(BitmapDescriptor icon) {
        options.icon(icon);
    }

    public void setAnchor(float u, float v) {
        options.anchor(u, v);
    }

    public void remove() {
        owner.remove(this);
    }

    /**
     * Read-back for runs: the options as currently set.
     */
    public MarkerOptions getOptions() {
        return options;
    }
}
