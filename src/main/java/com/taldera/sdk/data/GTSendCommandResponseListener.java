package com.taldera.sdk.data;

/**
 * A listener class that will respond when the command has completed the response
 *
 *
 */
public interface GTSendCommandResponseListener {

    /**
     * This will return a GTSendMessageResponse object
     *
     * @param response received from the taldeRa device
     *
     * @see GTSendMessageResponse
     */
    void onSendResponse(GTSendMessageResponse response);

}
