package com.lanvino.common.controller.provisioning.core.processors;

import com.lanvino.common.controller.provisioning.core.ProvisioningRequest;

/**
 * Applies one part of a provisioning answer.
 */
public interface IProvisioningXmlProcessor {
	void process(ProvisioningRequest request);
}
