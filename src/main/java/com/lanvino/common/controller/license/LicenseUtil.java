package com.lanvino.common.controller.license;

import android.content.Context;

/**
 * Licence facts fixed by the build.
 */
public final class LicenseUtil {

	/** This build is the app-store build: its licence is a store subscription or a licence server's grant. */
	private static final EBaseLicenseType BUILD_LICENSE_TYPE = EBaseLicenseType.eAndroidMarket;

	private LicenseUtil() {
	}

	public static EBaseLicenseType getAppBaseLicenseType(Context context) {
		return BUILD_LICENSE_TYPE;
	}
}
