package com.taldera.sdk.data;

class GTCommandCenter$11 implements GTCommand.GTCommandResponseListener {
	final GTCommandCenter this$0;
	final GTCommandCenter.RssiChannelScanListener val$rssiChannelScanListener;

	GTCommandCenter$11(GTCommandCenter commandCenter, GTCommandCenter.RssiChannelScanListener rssiChannelScanListener) {
		this.this$0 = commandCenter;
		this.val$rssiChannelScanListener = rssiChannelScanListener;
	}

	public void onResponse(GTResponse response) {
		RssiScanResult rssiScanResult = null;
		if (response.getResponseCode() == GTResponse.GTCommandResponseCode.POSITIVE) {
			for (TLVSection section : TLVSection.tlvSectionsFromDataEmptyListIfException(response.getMessageData())) {
				if (section.getType() == 48) {
					rssiScanResult = new RssiScanResult(section);
					break;
				}
			}
		}

		if (rssiScanResult != null) {
			val$rssiChannelScanListener.onRssiResultRetrieved(rssiScanResult);
		} else {
			val$rssiChannelScanListener.onRetrievalFailure();
		}

	}
}
