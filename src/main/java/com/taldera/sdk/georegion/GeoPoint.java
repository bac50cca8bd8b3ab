/*
 * Mutable longitude/latitude pair serving as polygon vertex or query point.
 */
package com.taldera.sdk.georegion;

final class GeoPoint {
    double longitude;
    double latitude;

    GeoPoint(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }
}
