package com.lanvino.common.controller.license;

/**
 * How a build of the app is licensed: free, a time-limited trial, or sold through the app store.
 */
public enum EBaseLicenseType {
	eFree,
	eTrial,
	eAndroidMarket
}
