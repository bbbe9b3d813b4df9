package com.lanvino.common.util.broadworks.object;

import com.lanvino.common.util.broadworks.XsiXml;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * Simultaneous Ring Personal: when active, incoming calls also ring at each of the locations,
 * optionally not while the user is already on a call.
 */
public class SimultaneousRingPersonal implements Cloneable {

	private static final String DO_NOT_RING_IF_ON_CALL = "Do not Ring if on a Call";
	private static final String RING_FOR_ALL_CALLS = "Ring for all Incoming Calls";

	/** A number or SIP URI that rings along; with answer confirmation the callee must press a key. */
	public static class Location {
		private final String mAddress;
		private final boolean mAnswerConfirmationRequired;

		public Location(String address, boolean answerConfirmationRequired) {
			mAddress = address;
			mAnswerConfirmationRequired = answerConfirmationRequired;
		}

		public String getAddress() {
			return mAddress;
		}

		public boolean isAnswerConfirmationRequired() {
			return mAnswerConfirmationRequired;
		}
	}

	private boolean mActive;
	private boolean mDoNotRingIfOnCall;
	private ArrayList<Location> mLocations = new ArrayList<>();

	public SimultaneousRingPersonal() {
	}

	public SimultaneousRingPersonal(Element xml) {
		mActive = XsiXml.bool(xml, "active");
		mDoNotRingIfOnCall = DO_NOT_RING_IF_ON_CALL.equals(XsiXml.text(xml, "incomingCalls"));
		for (Element location : XsiXml.elements(xml, "simRingLocation")) {
			mLocations.add(new Location(XsiXml.text(location, "address"), XsiXml.bool(location, "answerConfirmationRequired")));
		}
	}

	/** The locations sent replace the server's list. */
	public String toXml() {
		StringBuilder locations = new StringBuilder();
		for (Location location : mLocations) {
			locations.append("<simRingLocation>").append(XsiXml.element("address", location.getAddress()))
					.append(XsiXml.element("answerConfirmationRequired", location.isAnswerConfirmationRequired()))
					.append("</simRingLocation>");
		}
		return XsiXml.document("SimultaneousRingPersonal", XsiXml.element("active", mActive)
				+ XsiXml.element("incomingCalls", mDoNotRingIfOnCall ? DO_NOT_RING_IF_ON_CALL : RING_FOR_ALL_CALLS)
				+ "<simRingLocations>" + locations + "</simRingLocations>");
	}

	public boolean isActive() {
		return mActive;
	}

	public void setActive(boolean active) {
		mActive = active;
	}

	public boolean isDoNotRingIfOnCall() {
		return mDoNotRingIfOnCall;
	}

	public void setDoNotRingIfOnCall(boolean doNotRingIfOnCall) {
		mDoNotRingIfOnCall = doNotRingIfOnCall;
	}

	/** The list itself: adding or removing changes this object. */
	public List<Location> getLocations() {
		return mLocations;
	}

	@SuppressWarnings("unchecked")
	@Override
	public SimultaneousRingPersonal clone() {
		try {
			SimultaneousRingPersonal copy = (SimultaneousRingPersonal) super.clone();
			copy.mLocations = (ArrayList<Location>) mLocations.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
