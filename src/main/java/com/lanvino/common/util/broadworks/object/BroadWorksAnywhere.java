package com.lanvino.common.util.broadworks.object;

import com.lanvino.common.util.broadworks.XsiXml;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * BroadWorks Anywhere: the user's locations, and whether click-to-dial calls alert all of them.
 * Locations are created and deleted one by one on the server; saving this object sends only the
 * alert setting.
 */
public class BroadWorksAnywhere implements Cloneable {

	private boolean mAlertAllLocationsForClickToDialCalls;
	private final List<BroadWorksAnywhereLocation> mLocations = new ArrayList<>();

	public BroadWorksAnywhere(Element xml) {
		mAlertAllLocationsForClickToDialCalls = XsiXml.bool(xml, "alertAllLocationsForClickToDialCalls");
		for (Element location : XsiXml.elements(xml, "location")) {
			mLocations.add(new BroadWorksAnywhereLocation(location));
		}
	}

	public String toXml() {
		return XsiXml.document("BroadWorksAnywhere",
				XsiXml.element("alertAllLocationsForClickToDialCalls", mAlertAllLocationsForClickToDialCalls));
	}

	public boolean isAlertAllLocationsForClickToDialCalls() {
		return mAlertAllLocationsForClickToDialCalls;
	}

	public void setAlertAllLocationsForClickToDialCalls(boolean alertAll) {
		mAlertAllLocationsForClickToDialCalls = alertAll;
	}

	public List<BroadWorksAnywhereLocation> getLocations() {
		return Collections.unmodifiableList(mLocations);
	}

	@Override
	public BroadWorksAnywhere clone() {
		try {
			return (BroadWorksAnywhere) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
