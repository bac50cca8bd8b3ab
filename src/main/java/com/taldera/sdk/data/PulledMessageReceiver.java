package com.taldera.sdk.data;

import com.taldera.sdk.data.messages.GTMessageData;

/**
 * Receives the messages pulled from the device.
 */
interface PulledMessageReceiver {
    void onIncomingMessageData(GTMessageData messageData);
}
