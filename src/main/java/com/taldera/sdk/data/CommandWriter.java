package com.taldera.sdk.data;

import com.taldera.sdk.data.messages.GTMessageData;

/**
 * Receives the messages pulled from the device.
 */
interface CommandWriter {
    void onIncomingMessageData(GTMessageData messageData);
}
