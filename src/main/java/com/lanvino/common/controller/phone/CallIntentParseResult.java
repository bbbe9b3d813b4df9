package com.lanvino.common.controller.phone;

/**
 * What a call request from another app (a tel:, sip: or similar intent) asks for: the number
 * cleaned of its scheme and parameters, the account to call from, the name to show, and whether
 * to dial at once and with video.
 */
public class CallIntentParseResult {

	private final String mCleanNumber;
	private final String mAccountName;
	private final String mDisplayName;
	private final boolean mDialRequested;
	private final boolean mVideoRequested;

	public CallIntentParseResult(String cleanNumber, String accountName, String displayName, boolean dialRequested, boolean videoRequested) {
		mCleanNumber = cleanNumber;
		mAccountName = accountName;
		mDisplayName = displayName;
		mDialRequested = dialRequested;
		mVideoRequested = videoRequested;
	}

	public String getCleanNumber() {
		return mCleanNumber;
	}

	public String getAccountName() {
		return mAccountName;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public boolean isDialRequested() {
		return mDialRequested;
	}

	public boolean isVideoRequested() {
		return mVideoRequested;
	}
}
