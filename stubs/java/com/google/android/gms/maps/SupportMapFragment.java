// Stand-in for Google Play services' com.google.android.gms.maps.SupportMapFragment (Play services cannot be had here).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A support-v4 fragment holding one GoogleMap stand-in. Its view is an empty FrameLayout that
 * stands for the map's area.
 */
public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        map.setMapView(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        map.setMapView(null);
        super.onDestroyView();
    }

    public GoogleMap getMap() {
        return map;
    }
}
