/*
 * Parses an XSI directory response into a page of person entries and its paging counters. The
 * constructor reads each directoryDetails element in document order into a DirectoryEntry, whose
 * fields are final, then reads the counters. Counters the server omits fall back to defaults.
 */
package com.lanvino.common.util.broadworks.object;

import com.lanvino.common.util.broadworks.XsiXml;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the enterprise directory: the entries from startIndex (counted from 1), and how many
 * the whole directory holds.
 */
public class Enterprise {

	/** A person in the directory. */
	public static class DirectoryEntry {
		public final String userId;
		public final String firstName;
		public final String lastName;
		public final String number;
		public final String extension;
		public final String mobile;
		public final String emailAddress;

		DirectoryEntry(Element details) {
			userId = XsiXml.text(details, "userId");
			firstName = XsiXml.text(details, "firstName");
			lastName = XsiXml.text(details, "lastName");
			number = XsiXml.text(details, "number");
			extension = XsiXml.text(details, "extension");
			// Older servers name the mobile number mobileNo.
			String mobileNo = XsiXml.text(details, "mobile");
			// A mobile element that is present but empty also falls back to mobileNo.
			mobile = mobileNo.isEmpty() ? XsiXml.text(details, "mobileNo") : mobileNo;
			emailAddress = XsiXml.text(details, "emailAddress");
		}
	}

	private final int mStartIndex;
	private final int mNumberOfRecords;
	private final int mTotalAvailableRecords;
	private final List<DirectoryEntry> mEntries = new ArrayList<>();

	public Enterprise(Element xml) {
		for (Element details : XsiXml.elements(xml, "directoryDetails")) {
			mEntries.add(new DirectoryEntry(details));
		}
		// Entries are parsed first so that their count can serve as the default. A page of 3
		// entries without numberOfRecords or totalAvailableRecords reports 3 and 3, and a missing
		// startIndex gives 1.
		mStartIndex = XsiXml.integer(xml, "startIndex", 1);
		mNumberOfRecords = XsiXml.integer(xml, "numberOfRecords", mEntries.size());
		mTotalAvailableRecords = XsiXml.integer(xml, "totalAvailableRecords", mEntries.size());
	}

	public int getStartIndex() {
		return mStartIndex;
	}

	public int getNumberOfRecords() {
		return mNumberOfRecords;
	}

	public int getTotalAvailableRecords() {
		return mTotalAvailableRecords;
	}

	/**
	 * Returns the internal list itself, so a caller's changes show in this object.
	 */
	public List<DirectoryEntry> getEntries() {
		return mEntries;
	}
}
