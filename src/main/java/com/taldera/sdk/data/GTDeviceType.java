package com.taldera.sdk.data;

/**
 * Device types that taldera supports
 */
public enum GTDeviceType {

    /**
     * Device Type for the V1 taldeRa
     *
     * @deprecated
     */
    @Deprecated V1(0),

    /**
     * Device Type for the Mesh taldeRa
     */
    MESH(1),

    /**
     * Device Type for the nRF taldeRa
     */
    NRF(2),

    /**
     * Device Type for the taldeRa Pro
     */
    PRO(3),

    /**
     * Device Type for the taldeRa Pro over USB
     */
    PRO_USB(4);

    /**
     * An explicit index is kept instead of ordinal(), so reordering the constants does not change
     * the values, 0 to 4.
     */
    private int index;

    GTDeviceType(int index) {

        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
