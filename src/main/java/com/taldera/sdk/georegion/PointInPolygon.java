package com.taldera.sdk.georegion;

import java.util.List;

/**
 * Ray casting test for whether a point lies inside a polygon.
 */
final class PointInPolygon {

    /**
     * Treats coordinates as a flat plane with no wrap at ±180. An empty polygon returns false.
     * With one or two vertices every crossing is counted an even number of times, so the result is
     * also false. A point exactly on an edge may go either way.
     */
    static boolean containsPoint(GeoPoint point, List<GeoPoint> polygon)
    {
        if (polygon.isEmpty())
        {
            return false;
        }

        // Compute the bounding box of the polygon.
        GeoPoint firstCoordinate = polygon.get(0);
        double minimumLatitude = firstCoordinate.latitude;
        double maximumLatitude = firstCoordinate.latitude;
        double minimumLongitude = firstCoordinate.longitude;
        double maximumLongitude = firstCoordinate.longitude;
        for (int i = 0; i < polygon.size(); i++) {
            GeoPoint polygonVertex = polygon.get(i);
            minimumLongitude = Math.min(polygonVertex.longitude, minimumLongitude);
            maximumLongitude = Math.max(polygonVertex.longitude, maximumLongitude);
            minimumLatitude = Math.min(polygonVertex.latitude, minimumLatitude);
            maximumLatitude = Math.max(polygonVertex.latitude, maximumLatitude);
        }

        // A point outside the bounding box cannot be inside the polygon.
        if (point.longitude < minimumLongitude ||
                point.longitude > maximumLongitude ||
                point.latitude < minimumLatitude ||
                point.latitude > maximumLatitude)
        {
            return false;
        } else {

            // Count the polygon edges crossed by a ray cast from the point.
            int previous = polygon.size() - 1;
            boolean inside = false;

            for (int i = 0; i < polygon.size(); i++) {
                GeoPoint vertex = polygon.get(i);
                GeoPoint previousVertex = polygon.get(previous);

                // The half-open comparison counts a vertex on the ray once, skips horizontal
                // edges, and keeps the divisor below non-zero.
                if (vertex.latitude > point.latitude != previousVertex.latitude > point.latitude) {

                    // Longitude where the edge meets the point's latitude. For example, with edge
                    // (0,0)-(10,10) and point (2,5), xinters is 5, and 2 < 5 counts a crossing
                    // east of the point.
                    double xinters = (previousVertex.longitude - vertex.longitude) * (point.latitude - vertex.latitude) / (previousVertex.latitude - vertex.latitude) + vertex.longitude;
                    if (point.longitude < xinters) {
                        inside = !inside;  // Invert test result when crossings occur
                    }
                }
                previous = i;
            }

            return inside;
        }
    }
}
