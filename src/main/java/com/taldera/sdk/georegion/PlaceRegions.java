/*
 * Resolves an Android Location to a Place by ray-casting its longitude and latitude against static
 * polygons through PointInPolygon. findPlace walks Place.values() and, for each place, tests the
 * main ring from pointsOf first, then any additional rings from extraPolygonsOf, returning on the
 * first hit. It returns Place.UNKNOWN when no ring matches. The rings are built once in the static
 * initializer and then only read. Only NORTH_AMERICA and EUROPE have additional rings. Where rings
 * overlap, the order of Place.values() decides the result.
 */
package com.taldera.sdk.georegion;

import android.location.Location;

import com.taldera.sdk.data.Place;

import java.util.ArrayList;
import java.util.List;

final class PlaceRegions {

    /**
     * Returns the first place, in Place.values() order, whose main ring or one of whose extra
     * rings contains the point. A place's extra rings are tried before the next place's main ring,
     * so precedence is per place, not per ring. A null location throws NullPointerException at the
     * first getter call.
     */
    static Place findPlace(Location location) {
        // Longitude is stored first and acts as x in the ray-casting test; swapping the arguments
        // would test the mirrored point.
        GeoPoint point = new GeoPoint(location.getLongitude(), location.getLatitude());

        for (Place place : Place.values()) {
            List<GeoPoint> points = pointsOf(place);
            // The continue also skips extraPolygonsOf, so a place with extra rings but no main
            // ring would never match; pointsOf must return a list for any place that is to be
            // found.
            if (points == null) {
                // Skip places that don't have regions
                continue;
            }

            if (PointInPolygon.containsPoint(point, points)) {
                return place;
            }

            // Reached only when the main ring did not contain the point; only NORTH_AMERICA and
            // EUROPE get a non-null list here.
            List<ArrayList<GeoPoint>> extraPolygons = extraPolygonsOf(place);
            if (extraPolygons != null) {
                // Each extra ring is tested on its own, so a point inside any one of them counts;
                // the loop returns on the first hit.
                for (List<GeoPoint> extraPolygon : extraPolygons) {
                    if (PointInPolygon.containsPoint(point, extraPolygon)) {
                        return place;
                    }
                }
            }
        }

        // Reached when every place's rings failed, including points beyond every ring's bounding
        // box, for example latitude 89 or longitude 0 at latitude 0, which lies south of Europe's
        // main ring (lowest latitude 34.54276) and in no other listed ring.
        return Place.UNKNOWN;
    }

    /**
     * The default branch means a new Place constant without its own case gets null and is skipped
     * by findPlace instead of failing.
     */
    private static List<GeoPoint> pointsOf(Place place) {
        switch (place) {
            case NORTH_AMERICA:
                return northAmericaPoints;
            case EUROPE:
                return europePoints;
            case SOUTH_AFRICA:
                return southAfricaPoints;
            case AUSTRALIA:
                return australiaPoints;
            case NEW_ZEALAND:
                return newZealandPoints;
            case SINGAPORE:
                return singaporePoints;
            case TAIWAN:
                return taiwanPoints;
            case JAPAN:
                return japanPoints;
            case SOUTH_KOREA:
                return southKoreaPoints;
            case HONG_KONG:
                return hongKongPoints;
            case UNKNOWN:
                // We have no points for UNKNOWN
            default:
                return null;
        }
    }

    /**
     * Every case from SOUTH_AFRICA to UNKNOWN falls through to the shared return null, so each of
     * those places is matched by its main ring alone.
     */
    private static List<ArrayList<GeoPoint>> extraPolygonsOf(Place place) {
        switch (place) {
            case NORTH_AMERICA:
                return northAmericaExtraPolygons;
            case EUROPE:
                return europeExtraPolygons;
            case SOUTH_AFRICA:
                // We have no extra polygons for this place
            case AUSTRALIA:
                // We have no extra polygons for this place
            case NEW_ZEALAND:
                // We have no extra polygons for this place
            case SINGAPORE:
                // We have no extra polygons for this place
            case TAIWAN:
                // We have no extra polygons for this place
            case JAPAN:
                // We have no extra polygons for this place
            case SOUTH_KOREA:
                // We have no extra polygons for this place
            case HONG_KONG:
                // We have no extra polygons for this place
            case UNKNOWN:
                // We have no points for UNKNOWN
            default:
                return null;
        }
    }

    /**
     * Initialized at its declaration, which runs before the static block below because static
     * initializers execute in textual order; all other fields are assigned inside that block.
     */
    private static final ArrayList<GeoPoint> northAmericaPoints = new ArrayList<>();
    /**
     * A list of rings, each ring a separate vertex list; findPlace iterates it through the
     * List<ArrayList<GeoPoint>> view returned by extraPolygonsOf.
     */
    private static final ArrayList<ArrayList<GeoPoint>> northAmericaExtraPolygons;
    private static final ArrayList<GeoPoint> europePoints;
    private static final ArrayList<ArrayList<GeoPoint>> europeExtraPolygons;
    private static final ArrayList<GeoPoint> southAfricaPoints;
    private static final ArrayList<GeoPoint> australiaPoints;
    private static final ArrayList<GeoPoint> newZealandPoints;
    private static final ArrayList<GeoPoint> singaporePoints;
    private static final ArrayList<GeoPoint> taiwanPoints;
    private static final ArrayList<GeoPoint> japanPoints;
    private static final ArrayList<GeoPoint> southKoreaPoints;
    private static final ArrayList<GeoPoint> hongKongPoints;

    static {
        // Ring spans longitude -179.19105 to -51.5918 and latitude -14.98559 to 83.66835; points
        // outside that box are rejected by PointInPolygon before any edge is examined.
        northAmericaPoints.add(new GeoPoint(-142.4707, 74.30735));
        northAmericaPoints.add(new GeoPoint(-77.68712, 83.66835));
        northAmericaPoints.add(new GeoPoint(-57.74414, 82.89699));
        northAmericaPoints.add(new GeoPoint(-60.20508, 82.28533));
        northAmericaPoints.add(new GeoPoint(-68.39469, 80.32403));
        northAmericaPoints.add(new GeoPoint(-72.6787, 79.16222));
        northAmericaPoints.add(new GeoPoint(-74.85335, 77.17927));
        northAmericaPoints.add(new GeoPoint(-63.8788, 74.73907));
        northAmericaPoints.add(new GeoPoint(-52.4707, 53.22577));
        northAmericaPoints.add(new GeoPoint(-51.5918, 46.13417));
        northAmericaPoints.add(new GeoPoint(-74.79492, 36.38591));
        northAmericaPoints.add(new GeoPoint(-80.23081, 29.49577));
        northAmericaPoints.add(new GeoPoint(-64.39911, 17.67543));
        northAmericaPoints.add(new GeoPoint(-65.90121, 17.62967));
        northAmericaPoints.add(new GeoPoint(-67.4088, 17.83508));
        northAmericaPoints.add(new GeoPoint(-67.55697, 18.27447));
        northAmericaPoints.add(new GeoPoint(-67.35358, 18.71794));
        northAmericaPoints.add(new GeoPoint(-66.49524, 18.78898));
        northAmericaPoints.add(new GeoPoint(-68.03192, 20.2266));
        northAmericaPoints.add(new GeoPoint(-69.6331, 21.4347));
        northAmericaPoints.add(new GeoPoint(-71.65663, 23.00004));
        northAmericaPoints.add(new GeoPoint(-73.76789, 21.03166));
        northAmericaPoints.add(new GeoPoint(-73.80273, 20.71579));
        northAmericaPoints.add(new GeoPoint(-73.95482, 20.0898));
        northAmericaPoints.add(new GeoPoint(-74.10172, 19.56223));
        northAmericaPoints.add(new GeoPoint(-74.99429, 18.313));
        northAmericaPoints.add(new GeoPoint(-75.11183, 18.41737));
        northAmericaPoints.add(new GeoPoint(-74.29553, 19.35299));
        northAmericaPoints.add(new GeoPoint(-74.03376, 20.16852));
        northAmericaPoints.add(new GeoPoint(-73.64058, 21.50011));
        northAmericaPoints.add(new GeoPoint(-72.65022, 22.3076));
        northAmericaPoints.add(new GeoPoint(-71.84714, 23.09552));
        northAmericaPoints.add(new GeoPoint(-72.60411, 23.64759));
        northAmericaPoints.add(new GeoPoint(-73.14411, 24.12717));
        northAmericaPoints.add(new GeoPoint(-73.81594, 24.61495));
        northAmericaPoints.add(new GeoPoint(-75.64157, 25.9498));
        northAmericaPoints.add(new GeoPoint(-77.51664, 27.27945));
        northAmericaPoints.add(new GeoPoint(-78.30597, 27.35024));
        northAmericaPoints.add(new GeoPoint(-78.936, 27.10849));
        northAmericaPoints.add(new GeoPoint(-79.16502, 26.35298));
        northAmericaPoints.add(new GeoPoint(-79.36109, 25.70144));
        northAmericaPoints.add(new GeoPoint(-79.47857, 25.28499));
        northAmericaPoints.add(new GeoPoint(-80.74624, 24.4578));
        northAmericaPoints.add(new GeoPoint(-82.00292, 24.37786));
        northAmericaPoints.add(new GeoPoint(-89.1084, 28.83731));
        northAmericaPoints.add(new GeoPoint(-96.44217, 27.76397));
        northAmericaPoints.add(new GeoPoint(-86.2207, 21.55528));
        northAmericaPoints.add(new GeoPoint(-88.36562, 18.51249));
        northAmericaPoints.add(new GeoPoint(-89.00753, 17.85919));
        northAmericaPoints.add(new GeoPoint(-89.64943, 17.83208));
        northAmericaPoints.add(new GeoPoint(-91.06507, 17.86153));
        northAmericaPoints.add(new GeoPoint(-90.986, 17.26695));
        northAmericaPoints.add(new GeoPoint(-91.43428, 17.21693));
        northAmericaPoints.add(new GeoPoint(-90.67406, 16.68342));
        northAmericaPoints.add(new GeoPoint(-90.44118, 16.1062));
        northAmericaPoints.add(new GeoPoint(-91.79483, 16.07382));
        northAmericaPoints.add(new GeoPoint(-92.23894, 14.56782));
        northAmericaPoints.add(new GeoPoint(-102.78809, 15.96133));
        northAmericaPoints.add(new GeoPoint(-119.95628, 27.82958));
        // The western edge drops to longitude -179.19105 without crossing -180, because
        // PointInPolygon has no wrap-around and a ring crossing ±180 would be treated as sweeping
        // the wrong way round the map.
        northAmericaPoints.add(new GeoPoint(-150.36469, -9.90632));
        northAmericaPoints.add(new GeoPoint(-170.8643, -14.98559));
        northAmericaPoints.add(new GeoPoint(-175.25839, -13.05974));
        northAmericaPoints.add(new GeoPoint(-179.19105, -10.0929));
        northAmericaPoints.add(new GeoPoint(-172.26562, 63.4112));
        northAmericaPoints.add(new GeoPoint(-168.88183, 66.2226));
        northAmericaPoints.add(new GeoPoint(-165.05859, 71.38514));
        // The backing array is trimmed to the vertex count, since the list is not added to
        // afterwards.
        northAmericaPoints.trimToSize();

        // Additional polygons that also count as part of the region.
        northAmericaExtraPolygons = new ArrayList<>();
        // This ring repeats its first vertex at the end, which adds a zero-length closing edge;
        // PointInPolygon skips it because both endpoints sit on the same side of any latitude.
        // Worked case: longitude 145, latitude 15 is east of the main ring's box, so findPlace
        // comes here. At latitude 15 this ring's edges cross at about longitude 143.15 and 147.76.
        // Only the second crossing lies east of 145, giving one crossing, so the point is inside
        // and NORTH_AMERICA is returned.
        ArrayList<GeoPoint> extraPolygonInTheNorthAmericas = new ArrayList<>();
        extraPolygonInTheNorthAmericas.add(new GeoPoint(146.11816, 16.76247));
        extraPolygonInTheNorthAmericas.add(new GeoPoint(142.99508, 14.91362));
        extraPolygonInTheNorthAmericas.add(new GeoPoint(143.17383, 12.46876));
        extraPolygonInTheNorthAmericas.add(new GeoPoint(145.78857, 12.49021));
        extraPolygonInTheNorthAmericas.add(new GeoPoint(148.0188, 14.72176));
        extraPolygonInTheNorthAmericas.add(new GeoPoint(146.11816, 16.76247));
        extraPolygonInTheNorthAmericas.trimToSize();
        northAmericaExtraPolygons.add(extraPolygonInTheNorthAmericas);
        northAmericaExtraPolygons.trimToSize();

        // Europe's main ring spans longitude -25.43335 to 44.98367 and latitude 34.54276 to
        // 72.01035.
        europePoints = new ArrayList<>();
        europePoints.add(new GeoPoint(-23.93921, 66.85245));
        europePoints.add(new GeoPoint(21.67003, 72.01035));
        europePoints.add(new GeoPoint(31.49373, 70.95541));
        europePoints.add(new GeoPoint(31.19914, 69.63569));
        europePoints.add(new GeoPoint(28.88305, 68.42343));
        europePoints.add(new GeoPoint(30.10588, 67.6725));
        europePoints.add(new GeoPoint(31.76672, 62.92132));
        europePoints.add(new GeoPoint(28.61938, 59.38918));
        europePoints.add(new GeoPoint(28.61938, 56.15779));
        europePoints.add(new GeoPoint(27.29424, 55.12086));
        europePoints.add(new GeoPoint(26.19827, 54.13776));
        europePoints.add(new GeoPoint(24.20143, 53.70692));
        europePoints.add(new GeoPoint(24.48195, 52.74745));
        europePoints.add(new GeoPoint(24.36695, 51.71196));
        europePoints.add(new GeoPoint(24.57642, 50.44352));
        europePoints.add(new GeoPoint(23.32397, 49.00185));
        europePoints.add(new GeoPoint(23.01635, 48.32704));
        europePoints.add(new GeoPoint(24.38415, 48.08542));
        europePoints.add(new GeoPoint(25.75195, 48.04871));
        europePoints.add(new GeoPoint(26.87256, 48.3526));
        europePoints.add(new GeoPoint(27.71301, 47.54317));
        europePoints.add(new GeoPoint(28.40417, 46.78041));
        europePoints.add(new GeoPoint(28.22827, 45.98017));
        europePoints.add(new GeoPoint(28.50183, 45.40307));
        europePoints.add(new GeoPoint(29.39667, 45.49479));
        europePoints.add(new GeoPoint(30.32446, 45.43238));
        europePoints.add(new GeoPoint(32.83374, 43.58994));
        europePoints.add(new GeoPoint(41.64917, 41.60723));
        europePoints.add(new GeoPoint(43.067, 41.6292));
        europePoints.add(new GeoPoint(43.8687, 40.75007));
        europePoints.add(new GeoPoint(43.75327, 40.39366));
        europePoints.add(new GeoPoint(43.9359, 40.14068));
        europePoints.add(new GeoPoint(44.42135, 40.03067));
        europePoints.add(new GeoPoint(44.87659, 39.65877));
        europePoints.add(new GeoPoint(44.37532, 39.25435));
        europePoints.add(new GeoPoint(44.98367, 37.05447));
        europePoints.add(new GeoPoint(44.286, 36.93399));
        europePoints.add(new GeoPoint(42.12715, 37.0855));
        europePoints.add(new GeoPoint(39.99716, 36.64943));
        europePoints.add(new GeoPoint(38.26267, 36.64401));
        europePoints.add(new GeoPoint(36.94702, 36.50964));
        europePoints.add(new GeoPoint(36.19995, 35.75543));
        europePoints.add(new GeoPoint(35.78796, 35.92465));
        europePoints.add(new GeoPoint(34.66736, 34.92873));
        europePoints.add(new GeoPoint(33.1073, 34.54276));
        europePoints.add(new GeoPoint(26.94946, 34.54276));
        europePoints.add(new GeoPoint(22.57927, 34.93749));
        europePoints.add(new GeoPoint(17.28149, 38.04809));
        europePoints.add(new GeoPoint(15.67413, 35.89557));
        europePoints.add(new GeoPoint(12.41203, 35.41188));
        europePoints.add(new GeoPoint(11.96243, 36.63198));
        europePoints.add(new GeoPoint(11.55762, 37.35706));
        europePoints.add(new GeoPoint(8.34262, 38.52557));
        europePoints.add(new GeoPoint(5.57952, 42.62137));
        europePoints.add(new GeoPoint(4.07639, 42.66329));
        europePoints.add(new GeoPoint(5.28442, 39.35129));
        europePoints.add(new GeoPoint(-3.40808, 35.8748));
        europePoints.add(new GeoPoint(-10.00855, 36.12012));
        europePoints.add(new GeoPoint(-9.53595, 43.9278));
        europePoints.add(new GeoPoint(-9.26148, 50.97227));
        europePoints.add(new GeoPoint(-11.1713, 51.97268));
        europePoints.add(new GeoPoint(-25.43335, 65.52207));
        europePoints.trimToSize();

        europeExtraPolygons = new ArrayList<>();
        ArrayList<GeoPoint> extraPolygonInEurope = new ArrayList<>();
        // This ring spans longitude -74.14627 to 2.07079 and latitude 57.82937 to 83.97339, which
        // overlaps the North America main ring's box. Where both rings contain a point, whichever
        // of the two places comes first in Place.values() wins.
        extraPolygonInEurope.add(new GeoPoint(-32.35074, 57.82937));
        extraPolygonInEurope.add(new GeoPoint(2.07079, 83.32402));
        extraPolygonInEurope.add(new GeoPoint(-49.72838, 83.97339));
        extraPolygonInEurope.add(new GeoPoint(-70.35798, 79.95211));
        extraPolygonInEurope.add(new GeoPoint(-74.14627, 77.72475));
        extraPolygonInEurope.add(new GeoPoint(-49.55933, 59.87791));
        extraPolygonInEurope.trimToSize();
        europeExtraPolygons.add(extraPolygonInEurope);
        europeExtraPolygons.trimToSize();

        southAfricaPoints = new ArrayList<>();
        // Ring spans longitude 16.43555 to 33.09082 and latitude -35.4236 to -22.04795, entirely
        // south of the equator.
        southAfricaPoints.add(new GeoPoint(16.43555, -28.57487));
        southAfricaPoints.add(new GeoPoint(17.13867, -27.9944));
        southAfricaPoints.add(new GeoPoint(19.32715, -28.95624));
        southAfricaPoints.add(new GeoPoint(20.03974, -28.30602));
        southAfricaPoints.add(new GeoPoint(20.60599, -26.75759));
        southAfricaPoints.add(new GeoPoint(29.79401, -22.04795));
        southAfricaPoints.add(new GeoPoint(31.30279, -22.32941));
        southAfricaPoints.add(new GeoPoint(33.09082, -26.47057));
        southAfricaPoints.add(new GeoPoint(32.03613, -30.14513));
        southAfricaPoints.add(new GeoPoint(25.9284, -34.99349));
        southAfricaPoints.add(new GeoPoint(19.22426, -35.4236));
        southAfricaPoints.add(new GeoPoint(16.71863, -33.30506));
        southAfricaPoints.trimToSize();

        australiaPoints = new ArrayList<>();
        // Eight vertices spanning longitude 110.83871 to 156.09375 and latitude -44.77794 to
        // -10.01926.
        australiaPoints.add(new GeoPoint(112.93945, -20.71502));
        australiaPoints.add(new GeoPoint(132.44919, -10.01926));
        australiaPoints.add(new GeoPoint(144.79892, -10.38705));
        australiaPoints.add(new GeoPoint(156.09375, -27.91677));
        australiaPoints.add(new GeoPoint(147.39258, -44.77794));
        australiaPoints.add(new GeoPoint(127.09737, -33.28925));
        australiaPoints.add(new GeoPoint(115.79242, -36.62542));
        australiaPoints.add(new GeoPoint(110.83871, -23.10491));
        australiaPoints.trimToSize();

        newZealandPoints = new ArrayList<>();
        // Ring spans longitude 166.20117 to 179.25293 and latitude -48.16609 to -33.79741, staying
        // inside 180 so no wrap is needed.
        newZealandPoints.add(new GeoPoint(166.20117, -45.73686));
        newZealandPoints.add(new GeoPoint(168.39587, -43.67827));
        newZealandPoints.add(new GeoPoint(170.90332, -42.35854));
        newZealandPoints.add(new GeoPoint(173.40388, -38.65773));
        newZealandPoints.add(new GeoPoint(172.13379, -33.97981));
        newZealandPoints.add(new GeoPoint(173.93555, -33.79741));
        newZealandPoints.add(new GeoPoint(177.49512, -36.84446));
        newZealandPoints.add(new GeoPoint(179.25293, -37.8922));
        newZealandPoints.add(new GeoPoint(173.62793, -44.15068));
        newZealandPoints.add(new GeoPoint(168.31055, -48.16609));
        newZealandPoints.trimToSize();

        singaporePoints = new ArrayList<>();
        // A small ring of about half a degree in longitude (103.59695 to 104.09748) and latitude
        // 1.15693 to 1.47956, so the bounding box rejects almost every query before edges are
        // tested.
        singaporePoints.add(new GeoPoint(103.59695, 1.2496));
        singaporePoints.add(new GeoPoint(103.63328, 1.34773));
        singaporePoints.add(new GeoPoint(103.66325, 1.4129));
        singaporePoints.add(new GeoPoint(103.68344, 1.43696));
        singaporePoints.add(new GeoPoint(103.72769, 1.4608));
        singaporePoints.add(new GeoPoint(103.75351, 1.44386));
        singaporePoints.add(new GeoPoint(103.81119, 1.47956));
        singaporePoints.add(new GeoPoint(103.86612, 1.45347));
        singaporePoints.add(new GeoPoint(103.90042, 1.42398));
        singaporePoints.add(new GeoPoint(103.91863, 1.4227));
        singaporePoints.add(new GeoPoint(103.93372, 1.43009));
        singaporePoints.add(new GeoPoint(104.00277, 1.42018));
        singaporePoints.add(new GeoPoint(104.0254, 1.44268));
        singaporePoints.add(new GeoPoint(104.05972, 1.44157));
        singaporePoints.add(new GeoPoint(104.09748, 1.40614));
        singaporePoints.add(new GeoPoint(104.03179, 1.30355));
        singaporePoints.add(new GeoPoint(103.87024, 1.26882));
        singaporePoints.add(new GeoPoint(103.86476, 1.20771));
        singaporePoints.add(new GeoPoint(103.73994, 1.15693));
        singaporePoints.add(new GeoPoint(103.66473, 1.19745));
        singaporePoints.add(new GeoPoint(103.60277, 1.21649));
        singaporePoints.trimToSize();

        taiwanPoints = new ArrayList<>();
        // Longitude runs 119.99268 to 122.10205, just below Japan's lowest longitude of 122.57447,
        // so the bounding boxes of these two rings never overlap and their relative order cannot
        // matter.
        taiwanPoints.add(new GeoPoint(119.99268, 23.18076));
        taiwanPoints.add(new GeoPoint(120.1676, 23.96235));
        taiwanPoints.add(new GeoPoint(121.37618, 25.53153));
        taiwanPoints.add(new GeoPoint(122.10205, 25.04579));
        taiwanPoints.add(new GeoPoint(121.87134, 24.28703));
        taiwanPoints.add(new GeoPoint(121.32202, 22.73566));
        taiwanPoints.add(new GeoPoint(120.8606, 21.7595));
        taiwanPoints.add(new GeoPoint(120.06409, 22.56837));
        taiwanPoints.trimToSize();

        japanPoints = new ArrayList<>();
        // Ring spans longitude 122.57447 to 147.38159 and latitude 23.55656 to 45.79817, a box
        // that fully encloses the South Korea ring's box.
        japanPoints.add(new GeoPoint(122.57447, 24.60707));
        japanPoints.add(new GeoPoint(128.92582, 30.54131));
        japanPoints.add(new GeoPoint(127.92755, 32.91336));
        japanPoints.add(new GeoPoint(130.20134, 34.34697));
        japanPoints.add(new GeoPoint(132.58301, 36.06686));
        japanPoints.add(new GeoPoint(133.37402, 36.70366));
        japanPoints.add(new GeoPoint(135.37424, 36.12177));
        japanPoints.add(new GeoPoint(137.08566, 38.10729));
        japanPoints.add(new GeoPoint(139.2627, 39.26628));
        japanPoints.add(new GeoPoint(138.91269, 42.89107));
        japanPoints.add(new GeoPoint(140.71289, 45.79817));
        japanPoints.add(new GeoPoint(142.55859, 45.46013));
        japanPoints.add(new GeoPoint(146.27197, 44.67647));
        japanPoints.add(new GeoPoint(147.38159, 43.96909));
        japanPoints.add(new GeoPoint(145.96381, 43.29356));
        japanPoints.add(new GeoPoint(142.20703, 39.57182));
        japanPoints.add(new GeoPoint(141.06445, 35.6573));
        japanPoints.add(new GeoPoint(142.33887, 26.94166));
        japanPoints.add(new GeoPoint(130.50348, 25.70614));
        japanPoints.add(new GeoPoint(124.37467, 23.55656));
        japanPoints.trimToSize();

        southKoreaPoints = new ArrayList<>();
        // Spans longitude 125.05737 to 129.98199 and latitude 33.13295 to 38.6283. Korean points
        // pass Japan's bounding-box test, so the edge-crossing count is what keeps them out of the
        // Japan ring.
        southKoreaPoints.add(new GeoPoint(125.15076, 34.59478));
        southKoreaPoints.add(new GeoPoint(126.11471, 35.8513));
        southKoreaPoints.add(new GeoPoint(125.62847, 37.60353));
        southKoreaPoints.add(new GeoPoint(125.65184, 37.69013));
        southKoreaPoints.add(new GeoPoint(126.01578, 37.68539));
        southKoreaPoints.add(new GeoPoint(126.19446, 37.74466));
        southKoreaPoints.add(new GeoPoint(126.2046, 37.82482));
        southKoreaPoints.add(new GeoPoint(126.43066, 37.84016));
        southKoreaPoints.add(new GeoPoint(126.55637, 37.78454));
        southKoreaPoints.add(new GeoPoint(126.66687, 37.79242));
        southKoreaPoints.add(new GeoPoint(126.67236, 37.95286));
        southKoreaPoints.add(new GeoPoint(126.81519, 38.01131));
        southKoreaPoints.add(new GeoPoint(126.94702, 38.15616));
        southKoreaPoints.add(new GeoPoint(127.12571, 38.31353));
        southKoreaPoints.add(new GeoPoint(127.41661, 38.33573));
        southKoreaPoints.add(new GeoPoint(127.50769, 38.29648));
        southKoreaPoints.add(new GeoPoint(127.57578, 38.344));
        southKoreaPoints.add(new GeoPoint(127.81346, 38.33852));
        southKoreaPoints.add(new GeoPoint(128.05115, 38.30718));
        southKoreaPoints.add(new GeoPoint(128.18298, 38.3675));
        southKoreaPoints.add(new GeoPoint(128.29285, 38.45359));
        southKoreaPoints.add(new GeoPoint(128.30495, 38.5861));
        southKoreaPoints.add(new GeoPoint(128.34452, 38.6283));
        southKoreaPoints.add(new GeoPoint(129.31707, 37.46431));
        southKoreaPoints.add(new GeoPoint(129.98199, 36.15784));
        southKoreaPoints.add(new GeoPoint(128.82897, 34.64309));
        southKoreaPoints.add(new GeoPoint(127.3645, 34.17545));
        southKoreaPoints.add(new GeoPoint(126.85364, 33.23869));
        southKoreaPoints.add(new GeoPoint(126.16699, 33.13295));
        southKoreaPoints.add(new GeoPoint(125.05737, 34.07996));
        southKoreaPoints.trimToSize();

        hongKongPoints = new ArrayList<>();
        // Ring spans longitude 113.81042 to 114.44973 and latitude 22.15059 to 22.56402; for
        // example 114.17, 22.3 passes this box and is then decided by the edge count.
        hongKongPoints.add(new GeoPoint(114.25644, 22.1518));
        hongKongPoints.add(new GeoPoint(114.01248, 22.1848));
        hongKongPoints.add(new GeoPoint(113.92222, 22.15059));
        hongKongPoints.add(new GeoPoint(113.85093, 22.15876));
        hongKongPoints.add(new GeoPoint(113.81042, 22.25533));
        hongKongPoints.add(new GeoPoint(113.88084, 22.3126));
        hongKongPoints.add(new GeoPoint(113.86921, 22.41703));
        hongKongPoints.add(new GeoPoint(114.02794, 22.50767));
        hongKongPoints.add(new GeoPoint(114.08599, 22.5231));
        hongKongPoints.add(new GeoPoint(114.15032, 22.54908));
        hongKongPoints.add(new GeoPoint(114.15994, 22.56402));
        hongKongPoints.add(new GeoPoint(114.2173, 22.55632));
        hongKongPoints.add(new GeoPoint(114.33678, 22.56076));
        hongKongPoints.add(new GeoPoint(114.43668, 22.55568));
        hongKongPoints.add(new GeoPoint(114.44973, 22.53824));
        hongKongPoints.add(new GeoPoint(114.34296, 22.18995));
        // Last list filled, so once the static block finishes every field read by pointsOf and
        // extraPolygonsOf is non-null.
        hongKongPoints.trimToSize();
    }
}
