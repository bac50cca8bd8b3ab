/*
 * Checks the two background finders against known city coordinates. Each helper starts a finder
 * task, blocks on its result, then idles the main looper so the callback can fill an
 * AtomicReference, which the helper returns. Points far from any listed area, in Antarctica or the
 * Indian Ocean, must come back UNKNOWN.
 */
package com.taldera.sdk.georegion;

import static org.junit.Assert.assertEquals;

import android.location.Location;
import android.os.Looper;

import com.taldera.sdk.data.Place;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class RegionFinderTest {

    private static Location at(double lat, double lon) {
        Location location = new Location("test");
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    private static ItuRegion itu(double lat, double lon) throws Exception {
        // A lambda cannot assign a local variable, so the callback's result goes through an
        // AtomicReference.
        AtomicReference<ItuRegion> found = new AtomicReference<>();
        // get() only waits for the task itself; idling the main looper afterwards lets anything
        // the task posted there run, including the callback that fills the reference.
        new ItuRegionFinderTask(at(lat, lon), found::set).execute().get();
        ShadowLooper.shadowMainLooper().idle();
        return found.get();
    }

    @Test
    public void ituRegionOfRealPlaces() throws Exception {
        assertEquals(ItuRegion.ONE, itu(48.8566, 2.3522));      // Paris
        assertEquals(ItuRegion.TWO, itu(40.7128, -74.0060));    // New York
        assertEquals(ItuRegion.THREE, itu(35.6762, 139.6503));  // Tokyo
        assertEquals(ItuRegion.UNKNOWN, itu(-85.0, 0.0));       // Antarctica
    }

    private static Place place(double lat, double lon) throws Exception {
        AtomicReference<Place> found = new AtomicReference<>();
        new PlaceFinderTask(at(lat, lon), found::set).execute().get();
        ShadowLooper.shadowMainLooper().idle();
        return found.get();
    }

    @Test
    public void placeOfRealPlaces() throws Exception {
        assertEquals(Place.NORTH_AMERICA, place(40.7128, -74.0060)); // New York
        assertEquals(Place.EUROPE, place(48.8566, 2.3522));          // Paris
        assertEquals(Place.AUSTRALIA, place(-33.8688, 151.2093));    // Sydney
        assertEquals(Place.JAPAN, place(35.6762, 139.6503));         // Tokyo
        assertEquals(Place.HONG_KONG, place(22.3193, 114.1694));     // Hong Kong
        assertEquals(Place.UNKNOWN, place(-30.0, 80.0));             // the Indian Ocean
    }
}
