package com.taldera.sdk.data;

/**
 * Told how a get-message pull ended.
 */
interface CommandCallback {
    void onMessagePulled();

    void onGetMessageFailed();
}
