package com.taldera.sdk.data;

/**
 * This is a generic listener class for the SDK. This can be used if we have encountered an error and the SDK cannot continue.
 *
 */
public interface GTErrorListener {

    /**
     * This listener method will get called if there is an error in the SDK
     *
     * @param error An error object stating what error has occurred in the code.
     */
    void onError(GTError error);
}
