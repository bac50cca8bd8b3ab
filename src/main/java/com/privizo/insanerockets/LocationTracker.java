/*
 * Wraps LocationManager updates for the activity. start reads provider and the activity's
 * locationInterval, and each fix is passed on as a script call through runScript. setActivitySpeed
 * sets provider before calling start; stop is called by prepareActivitySpeed and onDestroy.
 * running only records whether the last start succeeded or a stop followed.
 */
package com.privizo.insanerockets;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Follows this phone's location and hands each fix to the page's script given with "locationStart":
 * script(latitude, longitude, altitude, accuracy, timeMs).
 */
public class LocationTracker implements LocationListener {

    private final InsaneRockets activity;
    String provider = LocationManager.GPS_PROVIDER;
    boolean running;

    LocationTracker(InsaneRockets activity) {
        this.activity = activity;
    }

    /** Starts (or restarts) the updates every locationInterval ms. */
    public void start() {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        try {
            // Removing first means a restart with a new provider or interval leaves only the new
            // request.
            lm.removeUpdates(this);
            // Distance 0 makes fixes depend on time alone; callbacks arrive on the main looper.
            lm.requestLocationUpdates(provider, activity.locationInterval, 0, this, Looper.getMainLooper());
            running = true;
        } catch (SecurityException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        ((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        running = false;
    }

    @Override
    public void onLocationChanged(Location location) {
        String js = InsaneRockets.locationStartMessage;
        // Without a registered script, fixes are dropped while updates keep running.
        if (js != null && js.length() > 0)
            activity.runScript(js + "(" + location.getLatitude() + "," + location.getLongitude() + ","
                    + location.getAltitude() + "," + location.getAccuracy() + "," + location.getTime() + ")");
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
