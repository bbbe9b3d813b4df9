/*
 * Provisioning derives this from whether the settings have an owner.
 */
package com.lanvino.common.controller.provisioning.core;

public enum EProvisioningState {
	LoggedOut,
	LoggedIn
}
