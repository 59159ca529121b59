package com.dalbevel.kidslauncher.dexprotected.settings;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.dalbevel.kidslauncher.content.DeviceState;
import com.dalbevel.kidslauncher.dexprotected.Application;
import com.google.android.gms.common.ConnectionResult;

import java.util.List;

/**
 * Receives the device's locations from LocationManager and, while tracking is on, stores each one
 * in the location table. One instance serves the whole process.
 */
public class LocatorHelper implements LocationListener {

    /**
     * Least time between two updates from a provider, in milliseconds.
     */
    private static final long UPDATE_INTERVAL = 60 * 1000;

    public enum State {
        STARTED,
        STOPPED
    }

    public interface LocatorStatesListener {
        void onConnected();

        void onServiceError(ConnectionResult connectionResult);

        /**
         * No location provider is on, or the location permission is missing.
         */
        void onGeolocationError();

        void stateChanged(State state);
    }

    private static LocatorHelper instance;

    private final Context context;
    private LocatorStatesListener listener;
    private boolean isRunning = false;

    private LocatorHelper(Context context) {
        this.context = context;
    }

    public static LocatorHelper getInstance() {
        if (instance == null) {
            instance = new LocatorHelper(Application.getContext());
        }
        return instance;
    }

    public void setLocatorStatesListener(LocatorStatesListener listener) {
        this.listener = listener;
    }

    /**
     * Starts updates unless they are already running.
     */
    public void startUpdatesIfNeeded() {
        if (!isRunning) {
            startUpdates();
        }
    }

    /**
     * (Re)asks every enabled provider but the passive one for updates. With no such provider, or
     * without the location permission, nothing starts and the listener hears onGeolocationError.
     */
    public void startUpdates() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(this);
        isRunning = false;
        List<String> providers = locationManager.getProviders(true);
        try {
            for (String provider : providers) {
                // The passive provider only repeats fixes the other providers already give.
                if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    continue;
                }
                locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL, 0, this, Looper.getMainLooper());
                isRunning = true;
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            locationManager.removeUpdates(this);
            isRunning = false;
        }
        if (isRunning) {
            if (listener != null) {
                listener.onConnected();
                listener.stateChanged(State.STARTED);
            }
        } else if (listener != null) {
            listener.onGeolocationError();
        }
    }

    public void stopUpdates() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(this);
        isRunning = false;
        if (listener != null) {
            listener.stateChanged(State.STOPPED);
        }
    }

    /**
     * Removes every recorded location.
     */
    public void clearData() {
        context.getContentResolver().delete(com.dalbevel.kidslauncher.content.Location.ContentDescription.CONTENT_URI, null, null);
    }

    /**
     * Stores the fix only while tracking is on.
     */
    @Override
    public void onLocationChanged(Location location) {
        DeviceState deviceState = DeviceState.getInstance(context);
        if (deviceState != null && deviceState.isTracking) {
            context.getContentResolver().insert(com.dalbevel.kidslauncher.content.Location.ContentDescription.CONTENT_URI,
                    new com.dalbevel.kidslauncher.content.Location(location).toContentValues());
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
