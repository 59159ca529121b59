// Stand-in for Google Play services' com.google.android.gms.maps.model.Polyline (Play services cannot be had here).
package com.google.android.gms.maps.model;

/**
 * A line drawn on a GoogleMap stand-in; it holds the options it was added with.
 */
public final class Polyline {
    private final PolylineOptions options;

    public Polyline(PolylineOptions options) {
        this.options = options;
    }

    /**
     * Read-back for runs: the options the line was added with.
     */
    public PolylineOptions getOptions() {
        return options;
    }
}
