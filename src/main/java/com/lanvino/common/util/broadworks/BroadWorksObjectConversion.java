package com.lanvino.common.util.broadworks;

import com.lanvino.common.controller.contacts.bw.BWContactDataObject;
import com.lanvino.common.util.broadworks.object.Enterprise;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns what the XSI server sent into the objects the contact lists show.
 */
public final class BroadWorksObjectConversion {

	private BroadWorksObjectConversion() {
	}

	/** One contact per directory entry of the page, in the server's order. */
	public static List<BWContactDataObject> toDataObjects(Enterprise enterprise) {
		List<BWContactDataObject> contacts = new ArrayList<>();
		for (Enterprise.DirectoryEntry entry : enterprise.getEntries()) {
			contacts.add(new BWContactDataObject(entry.userId, entry.firstName, entry.lastName, entry.number,
					entry.extension, entry.mobile, entry.emailAddress));
		}
		return contacts;
	}
}
