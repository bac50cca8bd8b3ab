/*
 * Wraps a caller's response listener for a set operation mode command. On a positive answer it
 * caches the mode, and when the mode is ON it queues a reset command and then the user command set
 * from CommandQueueBuilder.
 */
package com.taldera.sdk.data;

import com.taldera.sdk.caches.OperationModeCache;

class SetOperationModeResponseListener implements GTCommand.GTCommandResponseListener {
	final GTCommandCenter commandCenter;
	final OperationMode operationMode;
	final GTCommand.GTCommandResponseListener responseListener;

	SetOperationModeResponseListener(GTCommandCenter commandCenter, OperationMode operationMode, GTCommand.GTCommandResponseListener responseListener) {
		this.commandCenter = commandCenter;
		this.operationMode = operationMode;
		this.responseListener = responseListener;
	}

	public void onResponse(GTResponse gtResponse) {
		if(gtResponse.getResponseCode() == GTResponse.GTCommandResponseCode.POSITIVE) {
			OperationModeCache.setOperationMode(operationMode);
			if(operationMode == OperationMode.ON) {
				commandCenter.queueCommand(commandCenter.commandFactory.createResetCommand());
				commandCenter.enqueueCommands(CommandQueueBuilder.buildUserCommands(commandCenter.commandFactory));
			}
		}

		// The caller's listener hears every response, positive or negative, after the caching and
		// queuing above.
		responseListener.onResponse(gtResponse);
	}
}
