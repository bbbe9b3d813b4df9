/*
 * Holds one location's fields on their way to and from XSI: the Element constructor fills them
 * from a reply, the no-argument constructor starts a blank location to create, and toXml writes
 * the document that BroadWorksConnectionManager POSTs. Setters change only this local copy, and
 * nothing reaches the server until toXml is sent.
 */
package com.lanvino.common.util.broadworks.object;

import com.lanvino.common.util.broadworks.XsiXml;

import org.w3c.dom.Element;

/**
 * One BroadWorks Anywhere location: a phone that rings for the user's calls while active. The
 * server names a location by its phone number.
 */
public class BroadWorksAnywhereLocation {

	/**
	 * The strings start as "", so a blank location can be written by toXml at once.
	 */
	private String mPhoneNumber = "";
	private String mDescription = "";
	/**
	 * A flag whose tag is missing from the reply reads as false, since Boolean.parseBoolean("") is
	 * false.
	 */
	private boolean mActive;
	private boolean mBroadworksCallControl;
	private boolean mUseDiversionInhibitor;
	private boolean mAnswerConfirmationRequired;

	public BroadWorksAnywhereLocation() {
	}

	public BroadWorksAnywhereLocation(Element xml) {
		mPhoneNumber = XsiXml.text(xml, "phoneNumber");
		mDescription = XsiXml.text(xml, "description");
		mActive = XsiXml.bool(xml, "active");
		mBroadworksCallControl = XsiXml.bool(xml, "broadworksCallControl");
		mUseDiversionInhibitor = XsiXml.bool(xml, "useDiversionInhibitor");
		mAnswerConfirmationRequired = XsiXml.bool(xml, "answerConfirmationRequired");
	}

	public String toXml() {
		// The phone number is always written, even when empty, while an empty description is left
		// out because element writes nothing for null.
		return XsiXml.document("BroadWorksAnywhereLocation", XsiXml.element("phoneNumber", mPhoneNumber)
				+ XsiXml.element("description", mDescription.isEmpty() ? null : mDescription)
				+ XsiXml.element("active", mActive)
				+ XsiXml.element("broadworksCallControl", mBroadworksCallControl)
				+ XsiXml.element("useDiversionInhibitor", mUseDiversionInhibitor)
				+ XsiXml.element("answerConfirmationRequired", mAnswerConfirmationRequired));
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		mPhoneNumber = phoneNumber;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public boolean isActive() {
		return mActive;
	}

	public void setActive(boolean active) {
		mActive = active;
	}

	public boolean isBroadworksCallControl() {
		return mBroadworksCallControl;
	}

	public void setBroadworksCallControl(boolean broadworksCallControl) {
		mBroadworksCallControl = broadworksCallControl;
	}

	public boolean isUseDiversionInhibitor() {
		return mUseDiversionInhibitor;
	}

	public void setUseDiversionInhibitor(boolean useDiversionInhibitor) {
		mUseDiversionInhibitor = useDiversionInhibitor;
	}

	public boolean isAnswerConfirmationRequired() {
		return mAnswerConfirmationRequired;
	}

	public void setAnswerConfirmationRequired(boolean answerConfirmationRequired) {
		mAnswerConfirmationRequired = answerConfirmationRequired;
	}
}
