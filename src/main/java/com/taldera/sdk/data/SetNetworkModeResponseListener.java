/*
 * Wraps a caller's response listener for a set network mode command, caching the requested mode
 * only when the device answered positively.
 */
package com.taldera.sdk.data;

import com.taldera.sdk.caches.NetworkModeCache;

class SetNetworkModeResponseListener implements GTCommand.GTCommandResponseListener {
	final GTCommandCenter commandCenter;
	final NetworkMode networkMode;
	final GTCommand.GTCommandResponseListener responseListener;

	SetNetworkModeResponseListener(GTCommandCenter commandCenter, NetworkMode networkMode, GTCommand.GTCommandResponseListener responseListener) {
		this.commandCenter = commandCenter;
		this.networkMode = networkMode;
		this.responseListener = responseListener;
	}

	public void onResponse(GTResponse gtResponse) {
		if(gtResponse.getResponseCode() == GTResponse.GTCommandResponseCode.POSITIVE) {
			NetworkModeCache.setNetworkMode(networkMode);
		}

		// The wrapped listener is called for every response, positive or not, after any cache
		// update.
		responseListener.onResponse(gtResponse);
	}
}
