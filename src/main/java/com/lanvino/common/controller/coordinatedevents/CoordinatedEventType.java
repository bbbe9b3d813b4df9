package com.lanvino.common.controller.coordinatedevents;

/**
 * Events that a part of the application sends to whichever coordinator screen is showing.
 */
public enum CoordinatedEventType {
	COORDINATED_SUBSCRIPTION_STATE_CHANGED,
	GENBAND_REQUEST_DIALOG,
	GENBAND_REQUEST_MOBILE_DN,
	/** Bundle: "SHOW_TOAST_KEY", the text to show. */
	SHOW_TOAST_EVENT,
	COORDINATED_RUNTIME_BRANDING,
	DND_PRIORITY_PERMISSION_REQUIRED,
	COLLAB_PIN_REQUIRED
}
