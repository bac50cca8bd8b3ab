package com.taldera.sdk.firmware;

/**
 * Purpose: Holds the data and version of a firmware file
 */
final class FirmwareFile {

    /**
     * Raw firmware data
     */
    private byte[] data;

    /**
     * Version of our firmware
     */
    private GTFirmwareVersion version;


    /**
     * Keeps the given version and array as they are, with no copy or null check. GTFirmwareUpdater
     * rejects arrays over 750000 bytes.
     */
    FirmwareFile(GTFirmwareVersion version, byte[] data) {
        this.version = version;
        this.data = data;
    }


    /**
     * Returns the {@link FirmwareFile#version}
     *
     * @return {@link GTFirmwareVersion}
     */
    public GTFirmwareVersion getVersion() {
        return version;
    }

    /**
     * Returns the {@link FirmwareFile#data}
     *
     * @return byte[]
     */
    public byte[] getData() {
        return data;
    }
}
