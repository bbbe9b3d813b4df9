package com.lanvino.common.controller.license.features;

/**
 * Features that a licence may or may not grant.
 */
public enum EFeature {
	/** Instant messaging and presence. */
	IMPS
}
