// Stand-in for Google Play services' com.google.android.gms.maps.model.Circle (Play services cannot be had here).
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A circle on a GoogleMap stand-in. It holds its CircleOptions, which the setters change, and
 * remove() takes it out of the map's circle list.
 */
public final class Circle {
    private final CircleOptions options;
    private final List<Circle> owner;

    /**
     * owner is the map's list this circle was added to.
     */
    public Circle(CircleOptions options, List<Circle> owner) {
        this.options = options;
        this.owner = owner;
    }

    public void setVisible(boolean visible) {
        options.visible(visible);
    }

    public boolean isVisible() {
        return options.isVisible();
    }

    public LatLng getCenter() {
        return options.getCenter();
    }

    public double getRadius() {
        return options.getRadius();
    }

    public void remove() {
        owner.remove(this);
    }

    /**
     * Read-back for runs: the options as currently set.
     */
    public CircleOptions getOptions() {
        return options;
    }
}
