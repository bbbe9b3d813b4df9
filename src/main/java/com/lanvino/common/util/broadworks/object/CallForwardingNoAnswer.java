package com.lanvino.common.util.broadworks.object;

import com.lanvino.common.util.broadworks.XsiXml;

import org.w3c.dom.Element;

/**
 * Call Forwarding No Answer: when active, calls not answered after the number of rings go to the
 * forward number.
 */
public class CallForwardingNoAnswer implements Cloneable {

	private boolean mActive;
	private String mForwardToPhoneNumber = "";
	private int mNumberOfRings;

	public CallForwardingNoAnswer() {
	}

	public CallForwardingNoAnswer(Element xml) {
		mActive = XsiXml.bool(xml, "active");
		mForwardToPhoneNumber = XsiXml.text(xml, "forwardToPhoneNumber");
		mNumberOfRings = XsiXml.integer(xml, "numberOfRings", 0);
	}

	/** The number of rings is left out while unset (0), so the server keeps its own. */
	public String toXml() {
		return XsiXml.document("CallForwardingNoAnswer", XsiXml.element("active", mActive)
				+ XsiXml.element("forwardToPhoneNumber", mForwardToPhoneNumber.isEmpty() ? null : mForwardToPhoneNumber)
				+ XsiXml.element("numberOfRings", mNumberOfRings > 0 ? mNumberOfRings : null));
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

	public int getNumberOfRings() {
		return mNumberOfRings;
	}

	public void setNumberOfRings(int numberOfRings) {
		mNumberOfRings = numberOfRings;
	}

	@Override
	public CallForwardingNoAnswer clone() {
		try {
			return (CallForwardingNoAnswer) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
