package com.taldera.sdk.data;

/**
 * A {@link CommandCallback} that only cares about pulled messages.
 */
abstract class MessagePulledListener implements CommandCallback {
    @Override
    public void onGetMessageFailed() {
    }
}
