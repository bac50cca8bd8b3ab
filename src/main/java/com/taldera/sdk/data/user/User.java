/*
 * Holds one user's gid, name, group and multicast group gid lists, last location and last
 * connected time in memory. UserDataStore keeps the current instance and saves it after each
 * change, and UserJson converts it to and from JSON.
 */
package com.taldera.sdk.data.user;

import android.location.Location;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class User {
    private long gid;
    private String name = "";
    /**
     * The add methods keep this list free of duplicates; callers get this same list from
     * getGroupGIDs, so changes made through it bypass that check.
     */
    private final List<Long> groupGIDs = new ArrayList<>(); // kGroupGIDs
    private final List<Long> multicastGroupGIDs = new ArrayList<>(); // kMulticastGroupGIDs
    private double latitude;
    private double longitude;
    private float accuracy;
    private long locationTimestamp;
    private Date lastConnectedTime;

    /**
     * Unlike a bare new User(), which is how UserJson starts, this stamps the last connected time
     * with the current time.
     */
    public static User createUser(final String name, final long destAddr) {
        User user = new User();
        user.name = name;
        user.gid = destAddr;
        user.lastConnectedTime = new Date();
        return user;
    }

    public void addGroupGID(final Long value) {
        // contains compares Long values with equals, so adding 5 twice leaves one entry.
        if (groupGIDs.contains(value)) {
            return;
        }
        groupGIDs.add(value);
    }

    public void addMulticastGroupGID(final Long value) {
        if (multicastGroupGIDs.contains(value)) {
            return;
        }
        multicastGroupGIDs.add(value);
    }

    public void deleteGroupGID(final Long value) {
        // The boxed Long parameter selects List.remove(Object), which removes the matching value;
        // a primitive int here would instead remove by index.
        groupGIDs.remove(value);
    }

    public void deleteMulticastGroupGID(final Long value) {
        multicastGroupGIDs.remove(value);
    }

    public long getGID() {
        return gid;
    }

    public List<Long> getGroupGIDs() {
        return groupGIDs;
    }

    public List<Long> getMulticastGroupGIDs() {
        return this.multicastGroupGIDs;
    }

    public Date getLastConnectedTime() {
        return this.lastConnectedTime;
    }

    public Location getLastLocation() {
        // A new Location with an empty provider is built from the stored fields on every call, so
        // changing the returned object does not change the user.
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(locationTimestamp);
        return location;
    }

    public String getName() {
        return this.name;
    }

    public boolean hasGroupGID(final Long gid) {
        return groupGIDs.contains(gid);
    }

    public boolean hasMulticastGroupGID(final Long gid) {
        return multicastGroupGIDs.contains(gid);
    }

    /**
     * Builds the user's initials from the first letter of each whitespace-separated
     * part of the name, stopping once five characters have been collected.
     *
     * @return The initials string, possibly empty if we don't have a name
     */
    public String initials() {
        final StringBuilder initials = new StringBuilder();

        if (name != null) {
            for (String namePart : name.split("\\s+")) {
                // The check runs before appending, so at most five letters are kept; "Ann  Marie
                // Lee" gives "AML", and an empty part from leading whitespace is skipped by the
                // length test below.
                if (initials.toString().length() >= 5) {
                    break;
                }
                if (namePart.length() > 0) {
                    initials.append(namePart.substring(0,1));
                }
            }
        }
        return initials.toString();
    }

    public void setGID(final long gid) {
        this.gid = gid;
    }

    public void setLastConnectedTime(final Date lastConnectedTime) {
        this.lastConnectedTime = lastConnectedTime;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void updateLocation(final double latitude, final double longitude, final float accuracy, final long locationTimestamp) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.locationTimestamp = locationTimestamp;
    }
}
