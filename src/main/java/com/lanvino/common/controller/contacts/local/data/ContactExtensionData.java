package com.lanvino.common.controller.contacts.local.data;

import android.support.annotation.NonNull;

/**
 * One row of the Extensions table of ContactsDB: a contact's SIP extension number on a domain,
 * with the account it belongs to.
 */
public class ContactExtensionData {
	public final int id;
	public final String contactId;
	public final String accountId;
	public final String number;
	public final String domain;

	public ContactExtensionData(int id, String contactId, String accountId, String number, String domain) {
		this.id = id;
		this.contactId = contactId;
		this.accountId = accountId;
		this.number = number;
		this.domain = domain;
	}

	@NonNull
	@Override
	public String toString() {
		return "ContactExtensionData{" + id + ", contact " + contactId + ", " + number + "@" + domain + ", account " + accountId + "}";
	}
}
