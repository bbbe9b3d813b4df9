// Stand-in for the licence server (an outside service): it refuses every request, so no
// application, device, key or date is ever licensed.
package com.lanvino.outside.licensing;

public final class LicenseServer {

	/** The server's answer to one licence request. */
	public static final class Verdict {
		private final boolean mGranted;
		private final String mReason;

		Verdict(boolean granted, String reason) {
			mGranted = granted;
			mReason = reason;
		}

		public boolean isGranted() {
			return mGranted;
		}

		/** Whether the granted licence includes the named feature. */
		public boolean grants(String feature) {
			return false;
		}

		public String getReason() {
			return mReason;
		}
	}

	private LicenseServer() {
	}

	/** Asks for a licence for the application on the device. */
	public static Verdict requestLicense(String application, String deviceId) {
		return new Verdict(false, "licence refused");
	}
}
