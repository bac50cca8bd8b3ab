package com.taldera.sdk.data;

import com.taldera.sdk.caches.NetworkModeCache;

class GTCommandCenter$13 implements GTCommand.GTCommandResponseListener {
	final GTCommandCenter this$0;
	final NetworkMode val$networkMode;
	final GTCommand.GTCommandResponseListener val$responseListener;

	GTCommandCenter$13(GTCommandCenter commandCenter, NetworkMode networkMode, GTCommand.GTCommandResponseListener responseListener) {
		this.this$0 = commandCenter;
		this.val$networkMode = networkMode;
		this.val$responseListener = responseListener;
	}

	public void onResponse(GTResponse gtResponse) {
		if(gtResponse.getResponseCode() == GTResponse.GTCommandResponseCode.POSITIVE) {
			NetworkModeCache.setNetworkMode(val$networkMode);
		}

		val$responseListener.onResponse(gtResponse);
	}
}
