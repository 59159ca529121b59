// Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdateFactory (Play services cannot be had here).
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    /** Web Mercator world width in pixels at zoom 0. */
    private static final double WORLD_PX = 256;
    private static final float MAX_ZOOM = 21;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                return new CameraPosition(latLng, zoom);
            }
        };
    }

    /**
     * Centres on the bounds at the largest zoom that fits them, less padding on each side, into the
     * map view. Like the real map, it throws IllegalStateException while the map view has no size.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                View view = map.getMapView();
                if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
                    throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
                }
                double width = Math.max(1, view.getWidth() - 2 * padding);
                double height = Math.max(1, view.getHeight() - 2 * padding);

                double lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
                double latFraction = (mercator(bounds.northeast.latitude) - mercator(bounds.southwest.latitude)) / (2 * Math.PI);
                double zoom = Math.min(zoomFor(width, lngFraction), zoomFor(height, latFraction));

                LatLng center = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                        (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
                return new CameraPosition(center, (float) Math.min(MAX_ZOOM, Math.max(0, zoom)));
            }
        };
    }

    private static double mercator(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return Math.log((1 + sin) / (1 - sin)) / 2;
    }

    private static double zoomFor(double pixels, double fraction) {
        if (fraction <= 0) {
            return MAX_ZOOM;
        }
        return Math.log(pixels / WORLD_PX / fraction) / Math.log(2);
    }
}
