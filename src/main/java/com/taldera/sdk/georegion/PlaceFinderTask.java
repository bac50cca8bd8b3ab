package com.taldera.sdk.georegion;

import android.location.Location;
import android.os.AsyncTask;

import com.taldera.sdk.data.Place;

/**
 * Asynchronous task utilizing {@link PlaceRegions} functionality
 *
 * @see Place
 */
public final class PlaceFinderTask extends AsyncTask<Void, Void, Place> {

    /**
     * Listens for the task finish event
     */
    public interface PlaceFinderListener {

        /**
         * Will be called once asynchronous task finished its job
         *
         * @param place {@link Place}
         */
        void onPlaceFound(Place place);
    }

    private Location location;
    private PlaceFinderListener listener;

    /**
     * Constructs the task to look for a {@link Place}
     *
     * @param location {@link Location}
     * @param listener {@link PlaceFinderListener}
     */
    public PlaceFinderTask(Location location, PlaceFinderListener listener) {
        this.location = location;
        this.listener = listener;
    }

    @Override
    protected Place doInBackground(Void... params) {
        // The place lookup runs on the background thread, not the UI thread.
        return PlaceRegions.findPlace(location);
    }

    @Override
    protected void onPostExecute(Place place) {
        // This is delivered on the UI thread. The listener must be non-null because it is called
        // without a check.
        listener.onPlaceFound(place);
    }
}
