package com.taldera.sdk.firmware;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.Locale;

/**
 * Purpose: Simplify workflow for checking if firmware versions are different
 *
 * Details: An object to store a firmware version. Also has methods to compare versions.
 */
public final class GTFirmwareVersion implements Comparable<GTFirmwareVersion>, Comparator<GTFirmwareVersion> {

    /**
     * Build revision
     */
    private final int buildRevision;

    /**
     * Minor revision
     */
    private final int minorRevision;

    /**
     * Major revision
     */
    private final int majorRevision;

    /**
     * Full firmware version as a double: major + minor / 100 + build / 10000
     */
    private final double firmwareVersion;


    /**
     * Complete constructor, creates a GTFirmwareVersion.
     *
     * @param majorRevision major revision
     * @param minorRevision minor revision
     * @param buildRevision build revision
     */
    public GTFirmwareVersion(int majorRevision, int minorRevision, int buildRevision) {
        this.majorRevision = majorRevision;
        this.minorRevision = minorRevision;
        this.buildRevision = buildRevision;

        // Firmware versions are compared as a double combining the three version numbers
        BigDecimal buildRevisionBigDecimal = new BigDecimal(buildRevision).divide(new BigDecimal(10000));
        // A BigDecimal built from a double keeps its binary error: 1 + 1/100.0 is not exactly
        // 1.01. The setScale below rounds that away.
        BigDecimal versionBigDecimal = new BigDecimal(majorRevision + minorRevision /
                100.0).add(buildRevisionBigDecimal);

        // major + minor/100 + build/10000 at four places: 1.1.1 gives 1 + 0.01 + 0.0001 = 1.0101.
        // The double orders versions only while minor and build stay below 100, since 1.0.100 and
        // 1.1.0 both give 1.01, so compare uses the three integers.
        this.firmwareVersion = versionBigDecimal.setScale(4, RoundingMode.HALF_DOWN).doubleValue();
    }

    @Override
    public int compare(GTFirmwareVersion l, GTFirmwareVersion r) {
        // Ordering compares major, then minor, then build, the same integers that equals compares.
        if (l.getMajorRevision() != r.getMajorRevision()) {
            return l.getMajorRevision() < r.getMajorRevision() ? -1 : 1;
        } else if (l.getMinorRevision() != r.getMinorRevision()) {
            return l.getMinorRevision() < r.getMinorRevision() ? -1 : 1;
        } else if (l.getBuildRevision() != r.getBuildRevision()) {
            return l.getBuildRevision() < r.getBuildRevision() ? -1 : 1;
        } else {
            return 0;
        }
    }

    @Override
    public int compareTo(GTFirmwareVersion another) {
        return compare(this, another);
    }

    /**
     * Specific compare API for {@code GTFirmwareVersion} objects
     *
     * @param version object to compare to
     */
    public boolean equals(GTFirmwareVersion version) {
        // This overloads rather than overrides Object.equals, and hashCode is not overridden.
        // Callers holding an Object, and hash-based collections, use identity instead.
        if (version == null) {
            return false;
        }
        if (majorRevision == version.getMajorRevision() && minorRevision == version.getMinorRevision()
                && buildRevision == version.getBuildRevision()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the build revision
     *
     * @return int
     */
    public int getBuildRevision() {
        return buildRevision;
    }

    /**
     * Returns the firmware version as a double
     *
     * @return double
     */
    public double getFirmwareVersion() {
        return firmwareVersion;
    }

    /**
     * Returns the major revision
     *
     * @return int
     */
    public int getMajorRevision() {
        return majorRevision;
    }

    /**
     * Returns the minor revision
     *
     * @return int
     */
    public int getMinorRevision() {
        return minorRevision;
    }

    /**
     * Checks to see if this version is newer than {@code version}
     *
     * @param version version to check against
     * @return true if this version is newer than {@code version}
     */
    public boolean isGreaterThan(GTFirmwareVersion version) {
        // A null argument throws NullPointerException inside compare.
        return compare(this, version) > 0;
    }

    /**
     * Checks to see if this version is older than {@code version}
     *
     * @param version version to check against
     * @return true if this version is older than {@code version}
     */
    public boolean isLessThan(GTFirmwareVersion version) {
        return compare(this, version) < 0;
    }


    /**
     * Logging
     *
     * @return String
     */
    @Override
    public String toString() {
        return String.format(Locale.US, "%d.%d.%d", majorRevision, minorRevision, buildRevision);
    }
}
