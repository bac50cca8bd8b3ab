package com.taldera.sdk.data;

import com.taldera.sdk.caches.OperationModeCache;

class GTCommandCenter$14 implements GTCommand.GTCommandResponseListener {
	final GTCommandCenter this$0;
	final OperationMode val$operationMode;
	final GTCommand.GTCommandResponseListener val$responseListener;

	GTCommandCenter$14(GTCommandCenter commandCenter, OperationMode operationMode, GTCommand.GTCommandResponseListener responseListener) {
		this.this$0 = commandCenter;
		this.val$operationMode = operationMode;
		this.val$responseListener = responseListener;
	}

	public void onResponse(GTResponse gtResponse) {
		if(gtResponse.getResponseCode() == GTResponse.GTCommandResponseCode.POSITIVE) {
			OperationModeCache.setOperationMode(val$operationMode);
			if(val$operationMode == OperationMode.ON) {
				this$0.queueCommand(this$0.commandFactory.createResetCommand());
				GTCommandCenter.access$4000(this$0, CommandQueueBuilder.buildUserCommands(this$0.commandFactory));
			}
		}

		val$responseListener.onResponse(gtResponse);
	}
}
