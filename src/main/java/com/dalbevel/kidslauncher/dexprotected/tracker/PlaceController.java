/*
 * Keeps the map's place markers and 100-metre circles in step with stored places. loadPlaces reads
 * every row from the place content provider and draws it without saving it back. The public
 * addPlace, removePlace and setPlaceName also push each change through the Place save or delete
 * calls. Three maps keyed by place id hold the Place, its Marker and its Circle and are kept on
 * the same keys. Zoom changes swap each marker between a plain pin and a pin with its name drawn
 * below it, and getPlaceNearPoint resolves a map tap to a place.
 */
package com.dalbevel.kidslauncher.dexprotected.tracker;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.content.DeviceState;
import com.dalbevel.kidslauncher.dexprotected.utils.NPException;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;

public class PlaceController {
    private HashMap<Long, Marker> placeMarkers = new HashMap<>();
    private HashMap<Long, Place> placeObjects = new HashMap<>();
    private HashMap<Long, Circle> placeCircles = new HashMap<>();

    private final float anchorX = .5f;
    /**
     * Vertical anchor as a fraction of icon height. Each getIcon call rewrites it, so it must be
     * read only after the icon it belongs to has been built.
     */
    private float anchorY;
    /**
     * Becomes true once zoom goes above 14, and decides whether getIcon draws the name label.
     */
    private boolean showPlaceName = false;
    private Bitmap markerBitmap;

    private Context context;


    public PlaceController (Context context) {
        Drawable marker = context.getResources().getDrawable(R.drawable.marker);
        // The marker drawable must be a BitmapDrawable, otherwise this cast throws.
        markerBitmap = ((BitmapDrawable)marker).getBitmap();
        this.context = context;
    }




    public void loadPlaces(GoogleMap map) {
        // clear only empties the three maps; it does not call remove on markers or circles already
        // on the map.
        clear();
        Cursor cursor = context.getContentResolver().query(
                Place.ContentDescription.CONTENT_URI, Place.ContentDescription.PROJECTION,
                null, null, null);
        // On an empty cursor moveToFirst fails, isAfterLast is already true, and the loop adds
        // nothing.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Place place = new Place(cursor);
            // false because these rows come from storage, so they are drawn without being saved
            // again.
            addPlace(place, map, false);
            cursor.moveToNext();
        }
        cursor.close();
    }

    public void clear() {
        placeMarkers.clear();
        placeObjects.clear();
        placeCircles.clear();
    }

    public void zoomLevelChanged(float newZoom) {
        // Icons are rebuilt only when zoom crosses 14, for example from 13 to 15, not on every
        // zoom step.
        boolean visible = newZoom > 14;
        if (showPlaceName != visible) {
            showPlaceName = visible;
            for (Long id : placeMarkers.keySet()) {
                placeMarkers.get(id).setIcon(getIcon(placeObjects.get(id).getName()));
                // setAnchor comes after getIcon because getIcon has just set anchorY for the new
                // icon.
                placeMarkers.get(id).setAnchor(anchorX, anchorY);
            }
        }
    }

    private BitmapDescriptor getIcon(String description) {
        BitmapDescriptor icon;
        if (!showPlaceName) {
            anchorY = .5f;
            icon = BitmapDescriptorFactory.fromBitmap(markerBitmap);
        } else {
            Paint paintText = new Paint();
            paintText.setTextAlign(Paint.Align.CENTER);
            paintText.setColor(0xff00bfff);
            paintText.setTextSize(30);

            Rect boundsText = new Rect();

            paintText.getTextBounds(description, 0, description.length(), boundsText);
            Bitmap.Config conf = Bitmap.Config.ARGB_8888;
            // The label bitmap is as wide as the wider of text and pin, and as tall as pin plus
            // text plus 30 px of spacing.
            Bitmap bmp = Bitmap.createBitmap(
                    Math.max(boundsText.width(), markerBitmap.getWidth()),
                    boundsText.height() + markerBitmap.getHeight() + 30,
                    conf); // this creates a MUTABLE bitmap

            Canvas canvas = new Canvas(bmp);
            canvas.drawBitmap(markerBitmap, canvas.getWidth() / 2 - markerBitmap.getWidth() / 2, 0, null);
            // The text is centred horizontally, with its baseline placed 20 px below the bottom of
            // the pin plus one text height.
            canvas.drawText(description, canvas.getWidth() / 2, markerBitmap.getHeight() + boundsText.height() + 20, paintText);

            //New anchor
            anchorY = (markerBitmap.getHeight() / 2f) / bmp.getHeight();
            // A 40 px pin with 22 px text gives a 92 px bitmap and anchorY = 20 / 92 ≈ 0.22, so
            // the anchor stays at the pin's centre.
            icon = BitmapDescriptorFactory.fromBitmap(bmp);
        }
        return icon;
    }


    private void addPlace(Place place, GoogleMap map, boolean saveToParse) {
        if (saveToParse) {
            try {
                place.saveToParse(context, DeviceState.getInstance(context).isSyncEnabled);

            } catch (NPException e) {
                e.printStackTrace();
            }
        }
        // The builder chain evaluates icon(getIcon(...)) before anchor(...), so anchorY already
        // matches the icon chosen for the current zoom.
        Marker marker = map.addMarker(new MarkerOptions()
                .position(place.getPoint())
                .title(place.getName())
                .icon(getIcon(place.getName()))
                .anchor(anchorX, anchorY));

        // The 100 m radius matches the 100 m distance in getPlaceNearPoint, so a tap inside the
        // circle finds the place.
        Circle circle = map.addCircle(new CircleOptions().center(place.getPoint()).radius(100)
                .strokeWidth(3)
                .strokeColor(0x8000bfff)
                .fillColor(0xbbffffff));
        placeObjects.put(place.getId(), place);
        placeMarkers.put(place.getId(), marker);
        placeCircles.put (place.getId(), circle);
    }

    /**
     * Entry point for new places: each one is saved through saveToParse before it is drawn.
     */
    public void addPlace(Place place, GoogleMap map) {
        addPlace(place, map, true);
    }

    public void removePlace(Long id) {
        try {
            Place place = placeObjects.get(id);
            // If the delete throws NPException, the rest of this block is skipped and the place
            // stays in the maps and on the map.
            place.deleteFromParse(context, DeviceState.getInstance(context).isSyncEnabled);

            placeObjects.remove(id);
            Marker marker = placeMarkers.get (id);
            placeMarkers.remove (id);
            if (marker != null) {
                marker.remove();
            }
            Circle circle = placeCircles.get (id);
            placeCircles.remove (id);
            if (circle != null) {
                circle.remove();
            }
        } catch (NPException e) {
            e.printStackTrace();
        }
    }

    public void setPlaceName (Long placeId, String name) {
        Place place = placeObjects.get(placeId);
        if (place != null) {
            try {
                place.setName(name);
                place.saveToParse(context, DeviceState.getInstance(context).isSyncEnabled);
            } catch (NPException e) {
                e.printStackTrace();
            }
        }
        // The marker is updated even when the place is missing from placeObjects or saving it
        // failed.
        Marker marker = placeMarkers.get(placeId);
        if (marker != null) {
            marker.setTitle(name);
            marker.setIcon(getIcon(name));
        }
    }

    public Place getPlaceNearPoint (LatLng point) {
        Location destLocation = new Location("clicked");
        destLocation.setLatitude(point.latitude);
        destLocation.setLongitude(point.longitude);


        // Returns the first place within 100 m. When places overlap, the one returned depends on
        // HashMap iteration order. Returns null when no place is that close.
        for(Place place : placeObjects.values()) {
            Location location = new Location("place");
            location.setLatitude(place.getPoint().latitude);
            location.setLongitude(place.getPoint().longitude);
            if (destLocation.distanceTo(location) < 100) return place;
        }
        return null;
    }

}
