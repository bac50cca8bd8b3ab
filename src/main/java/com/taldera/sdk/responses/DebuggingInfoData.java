package com.taldera.sdk.responses;

/**
 * Basic data that all debugging objects will have as part of it.
 */
public abstract class DebuggingInfoData {

    /**
     * Epoch milliseconds. It is package-private so that subclasses set it in their constructors.
     */
    long recordedTimestamp;

    /**
     * The timestamp of when the debugging information was recorded
     * @return The timestamp value in milliseconds
     */
    public long getRecordedTimestamp() {
        return recordedTimestamp;
    }
}
