/*
 * Maps an Android Location to an ItuRegion by testing its longitude and latitude against fixed
 * vertex lists with PointInPolygon. findRegion walks ItuRegion.values(), asks pointsOf for each
 * constant's list and returns the first region whose polygon contains the point. After that it
 * tries one separate western polygon that also yields THREE, and returns UNKNOWN when nothing
 * matches. The vertex lists are static, filled once by the class's static initializer before
 * findRegion can run, and are only read afterwards.
 */
package com.taldera.sdk.georegion;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

class ItuRegions {

    /**
     * Overlapping polygons are settled by order, not by closeness: the first constant in
     * ItuRegion.values() whose list contains the point wins, and the fallback list is consulted
     * only after every region has failed. A point north of every listed vertex, such as latitude
     * 89, lies outside every bounding box PointInPolygon computes, so it reaches the final return
     * as UNKNOWN. A null location throws NullPointerException at the first getter call.
     */
    static ItuRegion findRegion(Location location) {
        // GeoPoint takes longitude first, so longitude acts as the x axis and latitude as the y
        // axis in the ray-casting test.
        GeoPoint point = new GeoPoint(location.getLongitude(), location.getLatitude());
        // Find the easy polygon-based regions first
        for (ItuRegion region : ItuRegion.values()) {
            // pointsOf returns null for UNKNOWN and for any constant it has no case for, so such
            // constants are skipped rather than passed to PointInPolygon.
            List<GeoPoint> points = pointsOf(region);
            if (points == null) {
                // Regions without points are ignored
                continue;
            }

            if (PointInPolygon.containsPoint(point, points)) {
                return region;
            }
        }

        // Then check the separate fallback polygon that also belongs to Region 3
        if (PointInPolygon.containsPoint(point, regionThreeFallbackPoints)) {
            // Worked case: longitude -150, latitude 0 lies west of region one's and region three's
            // lowest longitudes (-47.28516 and 43.97129), so both fail the bounding-box test. It
            // is also outside region two's polygon, whose western edge at that latitude runs near
            // longitude -126. The fallback ring spans roughly -179.7 to -127.9 at latitude 0, so
            // the point lands here and THREE is returned.
            return ItuRegion.THREE;
        }

        // If we get here, we failed to find any region. Return UNKNOWN.
        return ItuRegion.UNKNOWN;
    }

    /**
     * Maps each polygon-backed region to its vertex list; the default branch makes any constant
     * without an explicit case behave like UNKNOWN.
     */
    private static List<GeoPoint> pointsOf(ItuRegion region) {
        switch (region) {
            case ONE:
                return regionOnePoints;
            case TWO:
                return regionTwoPoints;
            case THREE:
                return regionThreePoints;
            case UNKNOWN:
            default:
                return null;
        }
    }

    /**
     * Static initializers run in textual order, so this declaration-site list exists before the
     * static block below starts adding to it; the other three lists are created inside that block.
     */
    private static final ArrayList<GeoPoint> regionOnePoints = new ArrayList<>();
    private static final ArrayList<GeoPoint> regionTwoPoints;
    private static final ArrayList<GeoPoint> regionThreePoints;
    private static final ArrayList<GeoPoint> regionThreeFallbackPoints;

    static {
        // Vertices are (longitude, latitude) in ring order; the ring is left open and
        // PointInPolygon joins the last vertex back to the first.
        regionOnePoints.add(new GeoPoint(55.19531, -85.05113));
        regionOnePoints.add(new GeoPoint(59.93963, 23.7046));
        regionOnePoints.add(new GeoPoint(56.30399, 26.56108));
        regionOnePoints.add(new GeoPoint(52.76026, 24.84848));
        regionOnePoints.add(new GeoPoint(48.50914, 30.03519));
        regionOnePoints.add(new GeoPoint(43.92467, 39.44212));
        regionOnePoints.add(new GeoPoint(46.35132, 38.88248));
        regionOnePoints.add(new GeoPoint(47.97180, 39.73676));
        regionOnePoints.add(new GeoPoint(57.92827, 37.94673));
        regionOnePoints.add(new GeoPoint(62.80426, 35.41384));
        regionOnePoints.add(new GeoPoint(65.45381, 37.52935));
        regionOnePoints.add(new GeoPoint(71.05743, 38.35857));
        regionOnePoints.add(new GeoPoint(80.67261, 42.37072));
        regionOnePoints.add(new GeoPoint(87.03918, 49.08106));
        regionOnePoints.add(new GeoPoint(96.69304, 42.96655));
        regionOnePoints.add(new GeoPoint(104.75745, 41.66286));
        regionOnePoints.add(new GeoPoint(112.10303, 43.59170));
        regionOnePoints.add(new GeoPoint(120.05859, 47.23076));
        regionOnePoints.add(new GeoPoint(114.76902, 48.31997));
        regionOnePoints.add(new GeoPoint(123.39581, 53.87343));
        regionOnePoints.add(new GeoPoint(131.42760, 47.71211));
        regionOnePoints.add(new GeoPoint(134.89783, 48.45765));
        regionOnePoints.add(new GeoPoint(133.90373, 42.82541));
        regionOnePoints.add(new GeoPoint(157.19238, 49.89463));
        regionOnePoints.add(new GeoPoint(177.07651, 62.29659));
        regionOnePoints.add(new GeoPoint(177.98894, 62.38428));
        regionOnePoints.add(new GeoPoint(179.82422, 62.34961));
        regionOnePoints.add(new GeoPoint(179.47132, 67.70887));
        regionOnePoints.add(new GeoPoint(179.56088, 72.95780));
        regionOnePoints.add(new GeoPoint(176.70427, 76.15828));
        regionOnePoints.add(new GeoPoint(176.48504, 78.90354));
        regionOnePoints.add(new GeoPoint(177.36595, 85.05848));
        regionOnePoints.add(new GeoPoint(9.93164, 85.03594));
        regionOnePoints.add(new GeoPoint(8.26172, 77.84185));
        regionOnePoints.add(new GeoPoint(-47.28516, 46.25585));
        regionOnePoints.add(new GeoPoint(-23.27402, -0.36365));
        regionOnePoints.add(new GeoPoint(-18.95039, -50.47289));
        regionOnePoints.add(new GeoPoint(-17.08769, -84.88472));
        regionOnePoints.add(new GeoPoint(36.10313, -84.87796));
        // Shrinks the backing array to the vertex count, since these lists are not added to after
        // this block.
        regionOnePoints.trimToSize();

        regionTwoPoints = new ArrayList<>();
        regionTwoPoints.add(new GeoPoint(-18.28125, -85.05113));
        regionTwoPoints.add(new GeoPoint(-21.79687, 0.35156));
        regionTwoPoints.add(new GeoPoint(-47.90039, 46.19504));
        regionTwoPoints.add(new GeoPoint(7.35988, 77.76088));
        regionTwoPoints.add(new GeoPoint(8.70360, 85.00601));
        regionTwoPoints.add(new GeoPoint(-170.33203, 85.02071));
        regionTwoPoints.add(new GeoPoint(-168.76218, 67.90940));
        regionTwoPoints.add(new GeoPoint(-168.75609, 66.70558));
        regionTwoPoints.add(new GeoPoint(-168.75, 65.44));
        regionTwoPoints.add(new GeoPoint(-168.88887, 11.65340));
        regionTwoPoints.add(new GeoPoint(-126.5625, 11.35080));
        regionTwoPoints.add(new GeoPoint(-125.33106, -67.03304));
        regionTwoPoints.add(new GeoPoint(-124.80275, -85.03589));
        regionTwoPoints.trimToSize();

        regionThreePoints = new ArrayList<>();
        regionThreePoints.add(new GeoPoint(56.60156, -85.02071));
        regionThreePoints.add(new GeoPoint(60.11612, 23.84668));
        regionThreePoints.add(new GeoPoint(56.29395, 26.70636));
        regionThreePoints.add(new GeoPoint(52.82227, 24.96614));
        regionThreePoints.add(new GeoPoint(48.59873, 30.06101));
        regionThreePoints.add(new GeoPoint(43.97129, 39.42047));
        regionThreePoints.add(new GeoPoint(46.36230, 38.85682));
        regionThreePoints.add(new GeoPoint(47.98828, 39.70719));
        regionThreePoints.add(new GeoPoint(57.91992, 37.92687));
        regionThreePoints.add(new GeoPoint(62.81686, 35.37710));
        regionThreePoints.add(new GeoPoint(65.47852, 37.50973));
        regionThreePoints.add(new GeoPoint(71.06932, 38.33648));
        regionThreePoints.add(new GeoPoint(80.70251, 42.35965));
        regionThreePoints.add(new GeoPoint(87.05231, 49.04876));
        regionThreePoints.add(new GeoPoint(96.67969, 42.94034));
        regionThreePoints.add(new GeoPoint(104.76563, 41.64008));
        regionThreePoints.add(new GeoPoint(112.14844, 43.58039));
        regionThreePoints.add(new GeoPoint(120.13250, 47.23413));
        regionThreePoints.add(new GeoPoint(114.78516, 48.34165));
        regionThreePoints.add(new GeoPoint(123.39756, 53.85200));
        regionThreePoints.add(new GeoPoint(131.42125, 47.68754));
        regionThreePoints.add(new GeoPoint(134.89430, 48.43381));
        regionThreePoints.add(new GeoPoint(133.59375, 42.55308));
        regionThreePoints.add(new GeoPoint(157.48685, 49.78458));
        regionThreePoints.add(new GeoPoint(179.82907, 61.85358));
        // PointInPolygon compares raw longitudes with no wrap at ±180, so this ring stops just
        // short of longitude 180 and the area west of -180 is described by the separate fallback
        // list.
        regionThreePoints.add(new GeoPoint(179.64843, -74.30735));
        regionThreePoints.add(new GeoPoint(179.64844, -84.99011));
        regionThreePoints.trimToSize();

        // Separate polygon on the western side of the map that also belongs to Region 3
        regionThreeFallbackPoints = new ArrayList<>();
        // Spans longitudes -127.96875 to -179.99999, the western counterpart of the region three
        // ring, and is checked only after every region in findRegion's loop has failed.
        regionThreeFallbackPoints.add(new GeoPoint(-127.26562, -85.05113));
        regionThreeFallbackPoints.add(new GeoPoint(-127.96875, 10.83331));
        regionThreeFallbackPoints.add(new GeoPoint(-168.54196, 11.82849));
        regionThreeFallbackPoints.add(new GeoPoint(-168.64375, 68.71244));
        regionThreeFallbackPoints.add(new GeoPoint(-171.20647, 85.05075));
        regionThreeFallbackPoints.add(new GeoPoint(-179.99999, 85.05113));
        regionThreeFallbackPoints.add(new GeoPoint(-179.74809, -85.04254));
        regionThreeFallbackPoints.trimToSize();
    }
}
