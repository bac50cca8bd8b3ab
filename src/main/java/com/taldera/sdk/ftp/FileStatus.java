/*
 * Holds the byte status codes for a canceled transfer and a first chunk.
 */
package com.taldera.sdk.ftp;

public final class FileStatus
{
    public static final byte CANCEL = 0;
    public static final byte FIRST_CHUNK = 1;

    private FileStatus()
    {
        // Private constructor
    }
}
