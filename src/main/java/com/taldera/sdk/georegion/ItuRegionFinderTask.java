package com.taldera.sdk.georegion;

import android.location.Location;
import android.os.AsyncTask;

/**
 * Asynchronous task utilizing {@link ItuRegions} functionality
 *
 * @see ItuRegion
 */
public final class ItuRegionFinderTask extends AsyncTask<Void, Void, ItuRegion> {

    /**
     * Listens for the task finish event
     */
    public interface ItuRegionFinderListener {

        /**
         * Will be called once asynchronous task finished its job
         *
         * @param ituRegion {@link ItuRegion}
         */
        void onRegionFound(ItuRegion ituRegion);
    }

    private Location location;
    private ItuRegionFinderListener listener;

    /**
     * Constructs the task to look for a {@link ItuRegion}
     *
     * @param location {@link Location}
     * @param listener {@link ItuRegionFinderTask.ItuRegionFinderListener}
     */
    public ItuRegionFinderTask(Location location, ItuRegionFinderListener listener) {
        this.location = location;
        this.listener = listener;
    }

    @Override
    protected ItuRegion doInBackground(Void... params) {
        // This runs on the AsyncTask background thread, so the lookup stays off the UI thread.
        return ItuRegions.findRegion(location);
    }

    @Override
    protected void onPostExecute(ItuRegion ituRegion) {
        // This runs on the UI thread. The listener is not null-checked, so a null listener throws
        // here.
        listener.onRegionFound(ituRegion);
    }
}
