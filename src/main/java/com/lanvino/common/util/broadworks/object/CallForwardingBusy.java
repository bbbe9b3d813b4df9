/*
 * Carries the Call Forwarding Busy settings between an XSI reply and a PUT: the Element
 * constructor reads them and toXml writes them back. clone copies both fields independently, as
 * one is a boolean and the other an immutable String.
 */
package com.lanvino.common.util.broadworks.object;

import com.lanvino.common.util.broadworks.XsiXml;

import org.w3c.dom.Element;

/**
 * Call Forwarding Busy: when active, calls that find the user busy go to the forward number.
 */
public class CallForwardingBusy implements Cloneable {

	private boolean mActive;
	private String mForwardToPhoneNumber = "";

	public CallForwardingBusy() {
	}

	public CallForwardingBusy(Element xml) {
		// A missing active tag reads as false, and a missing number reads as "".
		mActive = XsiXml.bool(xml, "active");
		mForwardToPhoneNumber = XsiXml.text(xml, "forwardToPhoneNumber");
	}

	public String toXml() {
		// An empty number is omitted, so only the active flag is sent.
		return XsiXml.document("CallForwardingBusy", XsiXml.element("active", mActive)
				+ XsiXml.element("forwardToPhoneNumber", mForwardToPhoneNumber.isEmpty() ? null : mForwardToPhoneNumber));
	}

	public boolean isActive() {
		return mActive;
	}

	public void setActive(boolean active) {
		mActive = active;
	}

	public String getForwardToPhoneNumber() {
		return mForwardToPhoneNumber;
	}

	public void setForwardToPhoneNumber(String number) {
		mForwardToPhoneNumber = number;
	}

	@Override
	public CallForwardingBusy clone() {
		try {
			return (CallForwardingBusy) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
