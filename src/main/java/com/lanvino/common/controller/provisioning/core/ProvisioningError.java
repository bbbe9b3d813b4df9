package com.lanvino.common.controller.provisioning.core;

/**
 * Why a provisioning login failed (the server refused the credentials, could not be reached, or
 * its answer was no provisioning document), as a sentence for the user; the details go to the log.
 */
public class ProvisioningError {

	private final String mDescription;

	public ProvisioningError(String description) {
		mDescription = description;
	}

	@Override
	public String toString() {
		return mDescription;
	}
}
