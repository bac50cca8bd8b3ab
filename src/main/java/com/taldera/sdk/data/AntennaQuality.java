/*
 * Declares antenna quality levels, listed from UNKNOWN and BAD up to EXCELLENT.
 */
package com.taldera.sdk.data;

public enum AntennaQuality {
    UNKNOWN,
    BAD,
    POOR,
    AVERAGE,
    GOOD,
    EXCELLENT
}
