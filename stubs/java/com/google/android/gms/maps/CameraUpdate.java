// Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdate (Play services cannot be had here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * A camera move made by CameraUpdateFactory; GoogleMap.moveCamera applies it to the kept position.
 */
public abstract class CameraUpdate {
    CameraUpdate() {
    }

    abstract CameraPosition apply(GoogleMap map);
}
