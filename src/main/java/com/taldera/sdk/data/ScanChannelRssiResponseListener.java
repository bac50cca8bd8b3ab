/*
 * Turns the response to an RSSI channel scan into one callback on the scan listener. It reports
 * the result when the device answered positively with a type 48 section, and reports a failure
 * otherwise.
 */
package com.taldera.sdk.data;

class ScanChannelRssiResponseListener implements GTCommand.GTCommandResponseListener {
	final GTCommandCenter commandCenter;
	final GTCommandCenter.RssiChannelScanListener rssiChannelScanListener;

	ScanChannelRssiResponseListener(GTCommandCenter commandCenter, GTCommandCenter.RssiChannelScanListener rssiChannelScanListener) {
		this.commandCenter = commandCenter;
		this.rssiChannelScanListener = rssiChannelScanListener;
	}

	public void onResponse(GTResponse response) {
		RssiScanResult rssiScanResult = null;
		if (response.getResponseCode() == GTResponse.GTCommandResponseCode.POSITIVE) {
			// Unparsable data gives an empty list here, so it ends in onRetrievalFailure rather
			// than an exception. Only the first type 48 section is used.
			for (TLVSection section : TLVSection.tlvSectionsFromDataEmptyListIfException(response.getMessageData())) {
				if (section.getType() == 48) {
					rssiScanResult = new RssiScanResult(section);
					break;
				}
			}
		}

		if (rssiScanResult != null) {
			rssiChannelScanListener.onRssiResultRetrieved(rssiScanResult);
		} else {
			rssiChannelScanListener.onRetrievalFailure();
		}

	}
}
