/*
 * Carries the Call Forwarding Always settings between an XSI reply and a PUT: the Element
 * constructor reads them, the setters change the local copy, and toXml writes what
 * BroadWorksConnectionManager sends back. clone gives an independent copy, as every field is a
 * primitive or an immutable String.
 */
package com.lanvino.common.util.broadworks.object;

import com.lanvino.common.util.broadworks.XsiXml;

import org.w3c.dom.Element;

/**
 * Call Forwarding Always: when active, every call goes to the forward number; ring splash plays a
 * short ring on the user's phone when a call is forwarded.
 */
public class CallForwardingAlways implements Cloneable {

	private boolean mActive;
	private String mForwardToPhoneNumber = "";
	private boolean mRingSplash;

	public CallForwardingAlways() {
	}

	public CallForwardingAlways(Element xml) {
		mActive = XsiXml.bool(xml, "active");
		// A missing number reads as "", and missing flags read as false.
		mForwardToPhoneNumber = XsiXml.text(xml, "forwardToPhoneNumber");
		mRingSplash = XsiXml.bool(xml, "ringSplash");
	}

	public String toXml() {
		// An empty forward number is left out of the document, while active and ringSplash are
		// always written.
		return XsiXml.document("CallForwardingAlways", XsiXml.element("active", mActive)
				+ XsiXml.element("forwardToPhoneNumber", mForwardToPhoneNumber.isEmpty() ? null : mForwardToPhoneNumber)
				+ XsiXml.element("ringSplash", mRingSplash));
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

	public boolean isRingSplash() {
		return mRingSplash;
	}

	public void setRingSplash(boolean ringSplash) {
		mRingSplash = ringSplash;
	}

	@Override
	public CallForwardingAlways clone() {
		try {
			return (CallForwardingAlways) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
