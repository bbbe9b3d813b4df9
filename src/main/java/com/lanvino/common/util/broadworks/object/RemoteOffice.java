/*
 * Holds the Remote Office settings read from an XSI element and writes them back as an XSI
 * document. The no-argument constructor starts inactive with an empty number. Because both fields
 * are a primitive and an immutable String, the shallow clone is an independent copy.
 */
package com.lanvino.common.util.broadworks.object;

import com.lanvino.common.util.broadworks.XsiXml;

import org.w3c.dom.Element;

/**
 * Remote Office: when active, the user's calls are placed and received at the remote office number.
 */
public class RemoteOffice implements Cloneable {

	private boolean mActive;
	private String mRemoteOfficeNumber = "";

	public RemoteOffice() {
	}

	public RemoteOffice(Element xml) {
		mActive = XsiXml.bool(xml, "active");
		mRemoteOfficeNumber = XsiXml.text(xml, "remoteOfficeNumber");
	}

	public String toXml() {
		// An empty number is passed to XsiXml.element as null, while the active flag is passed on
		// every call.
		return XsiXml.document("RemoteOffice", XsiXml.element("active", mActive)
				+ XsiXml.element("remoteOfficeNumber", mRemoteOfficeNumber.isEmpty() ? null : mRemoteOfficeNumber));
	}

	public boolean isActive() {
		return mActive;
	}

	public void setActive(boolean active) {
		mActive = active;
	}

	public String getRemoteOfficeNumber() {
		return mRemoteOfficeNumber;
	}

	public void setRemoteOfficeNumber(String number) {
		mRemoteOfficeNumber = number;
	}

	@Override
	public RemoteOffice clone() {
		try {
			return (RemoteOffice) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
