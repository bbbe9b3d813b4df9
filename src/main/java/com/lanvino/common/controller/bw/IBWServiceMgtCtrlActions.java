package com.lanvino.common.controller.bw;

import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhere;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhereLocation;
import com.lanvino.common.util.broadworks.object.CallForwardingAlways;
import com.lanvino.common.util.broadworks.object.CallForwardingBusy;
import com.lanvino.common.util.broadworks.object.CallForwardingNoAnswer;
import com.lanvino.common.util.broadworks.object.DoNotDisturb;
import com.lanvino.common.util.broadworks.object.RemoteOffice;
import com.lanvino.common.util.broadworks.object.SimultaneousRingPersonal;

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

	/**
	 * The cached settings of a service, as a copy, or null while not loaded (or not supported).
	 * set sends a changed copy to the server and keeps it once accepted; load fetches it anew;
	 * both run in the background and report to the observers.
	 */
	BroadWorksAnywhere getBroadWorksAnywhere();

	void setBroadWorksAnywhere(BroadWorksAnywhere broadWorksAnywhere) throws BroadWorksException;

	void loadBroadWorksAnywhere() throws BroadWorksException;

	/** Deletes the location named by index (its phone number), then reloads BroadWorks Anywhere. */
	void deleteBWBroadWorksAnywhereLocation(String index) throws BroadWorksException;

	void createBWBroadWorksAnywhereLocation(BroadWorksAnywhereLocation location) throws BroadWorksException;

	CallForwardingAlways getCallForwardingAlways();

	void setCallForwardingAlways(CallForwardingAlways callForwardingAlways) throws BroadWorksException;

	void loadCallForwardingAlways() throws BroadWorksException;

	CallForwardingBusy getCallForwardingBusy();

	void setCallForwardingBusy(CallForwardingBusy callForwardingBusy) throws BroadWorksException;

	void loadCallForwardingBusy() throws BroadWorksException;

	CallForwardingNoAnswer getCallForwardingNoAnswer();

	void setCallForwardingNoAnswer(CallForwardingNoAnswer callForwardingNoAnswer) throws BroadWorksException;

	void loadCallForwardingNoAnswer() throws BroadWorksException;

	DoNotDisturb getDoNotDisturb();

	void setDoNotDisturb(DoNotDisturb doNotDisturb) throws BroadWorksException;

	void loadDoNotDisturb() throws BroadWorksException;

	RemoteOffice getRemoteOffice();

	void setRemoteOffice(RemoteOffice remoteOffice) throws BroadWorksException;

	void loadRemoteOffice() throws BroadWorksException;

	SimultaneousRingPersonal getSimultaneousRingPersonal();

	void setSimultaneousRingPersonal(SimultaneousRingPersonal simultaneousRingPersonal) throws BroadWorksException;

	void loadSimultaneousRingPersonal() throws BroadWorksException;

	/** Asks the server to call the user's phone and then the number (click-to-dial). */
	void callEnterpriseNumber(String url) throws BroadWorksException;
}
