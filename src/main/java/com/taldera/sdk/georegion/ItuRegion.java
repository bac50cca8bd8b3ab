package com.taldera.sdk.georegion;

/**
 * <p><i>International Telecommunication Union (ITU)</i> regions.</p>
 *
 * <p>Each ITU region covers the following places:</p>
 * <ul>
 *     <li>{@link ItuRegion#ONE} (EUROPE, MIDDLE_EAST, AFRICA)</li>
 *     <li>{@link ItuRegion#TWO} (AMERICAS)</li>
 *     <li>{@link ItuRegion#THREE} (ASIA_PACIFIC)</li>
 * </ul>
 *
 * <p>The region can be looked up with {@link PlaceFinderTask} / {@link ItuRegionFinderTask} respectively.</p>
 *
 * <p>For further information please refer to <a href="http://www.itu.int/en/ITU-R/terrestrial/cgp/Pages/default.aspx">ITU website</a></p>
 */
public enum ItuRegion {

    /** Default value, the region is not known */
    UNKNOWN,

    /** Region 1 - EUROPE, MIDDLE_EAST, AFRICA */
    ONE,

    /** Region 2 - AMERICAS */
    TWO,

    /** Region 3 - ASIA_PACIFIC */
    THREE
}
