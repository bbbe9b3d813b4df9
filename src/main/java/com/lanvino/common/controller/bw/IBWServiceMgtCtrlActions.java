package com.lanvino.common.controller.bw;

/**
 * BroadWorks service management: which services the user's BroadWorks account offers, and
 * loading them from the BroadWorks server.
 */
public interface IBWServiceMgtCtrlActions {
	boolean isServiceSupported(String service);

	boolean isEnhancedCallLogsSupported();

	boolean isBasicCallLogsSupported();

	/** Reloads the list of services and each supported service's data, in the background. */
	void reloadAllBroadWorksData();

	boolean isBroadWorksAnywhereSupported();

	boolean isCallForwardingAlwaysSupported();

	boolean isCallForwardingBusySupported();

	boolean isCallForwardingNoAnswerSupported();

	boolean isDoNotDisturbSupported();

	boolean isRemoteOfficeSupported();

	boolean isSimultaneousRingPersonalSupported();

	/** True shortly after a call through the enterprise number was requested. */
	boolean isEnterpriseCallTimePeriod();
}
