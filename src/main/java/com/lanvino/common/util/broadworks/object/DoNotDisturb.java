package com.lanvino.common.util.broadworks.object;

import com.lanvino.common.util.broadworks.XsiXml;

import org.w3c.dom.Element;

/**
 * Do Not Disturb: when active, calls go to the busy treatment; ring splash plays a short ring on
 * the user's phone for each such call.
 */
public class DoNotDisturb implements Cloneable {

	private boolean mActive;
	private boolean mRingSplash;

	public DoNotDisturb() {
	}

	public DoNotDisturb(Element xml) {
		mActive = XsiXml.bool(xml, "active");
		mRingSplash = XsiXml.bool(xml, "ringSplash");
	}

	public String toXml() {
		return XsiXml.document("DoNotDisturb", XsiXml.element("active", mActive) + XsiXml.element("ringSplash", mRingSplash));
	}

	public boolean isActive() {
		return mActive;
	}

	public void setActive(boolean active) {
		mActive = active;
	}

	public boolean isRingSplash() {
		return mRingSplash;
	}

	public void setRingSplash(boolean ringSplash) {
		mRingSplash = ringSplash;
	}

	@Override
	public DoNotDisturb clone() {
		try {
			return (DoNotDisturb) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
