package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.provisioning.core.ProvisioningRequest;

import java.util.Map;

/**
 * A provisioning request as kept in settings (ProvisioningLastSuccessRequest): its type and when
 * it reached each state.
 */
public class ProvisioningRequestInfo {
	public ProvisioningRequest.ERequestType type;
	public Map<ProvisioningRequest.ERequestState, Long> stateTimestamps;
}
