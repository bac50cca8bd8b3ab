package com.taldera.sdk.data.encryption;

import android.content.Context;
import android.content.SharedPreferences;

import com.taldera.sdk.TaldeRa;

/**
 * This class manages an incrementing counter used as the message ID for resending messages aka resendId.
 */
final class ResendIdCounter {
	/**
	 * @return a message ID to use for sending a mesh message, wrapping from 255 back to 1
	 */
	static int nextResendId() {
		int resendId = loadResendId() + 1;
		if (resendId > 255) {
			resendId = 1;
		}
		saveResendId(resendId);
		return resendId;
	}

	/**
	 * Save resendID to app settings.
	 */
	private static void saveResendId(int resendId) {
		Context context = TaldeRa.getContext();
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.taldera.sdk", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt("RESEND_ID", resendId);
			editor.commit();
		}
	}

	/**
	 * Load resendId from app settings.
	 * Default: 0x01
	 *
	 * @return the stored resendId
	 */
	private static int loadResendId() {
		Context context = TaldeRa.getContext();
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.taldera.sdk", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			return sharedPreferences.getInt("RESEND_ID", 0x01);
		}
		return 0x01;
	}
}
