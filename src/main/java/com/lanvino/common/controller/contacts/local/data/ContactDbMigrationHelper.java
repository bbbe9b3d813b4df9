package com.lanvino.common.controller.contacts.local.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Carriers for moving the softphone and extension rows of ContactsDB between databases
 * (ContactsDB.migrationReadContacts and migrationWriteContacts).
 */
public class ContactDbMigrationHelper {

	/** All rows of both tables. */
	public static class ContactDbParcel {
		public List<SoftphoneParcel> softphoneParcels = new ArrayList<>();
		public List<ExtensionParcel> extensionParcels = new ArrayList<>();
	}

	public static class SoftphoneParcel {
		public String contactId;
		public String softphone;
	}

	public static class ExtensionParcel {
		public String contactId;
		public String extensionNumber;
		public String extensionDomain;
		public String accountId;
	}
}
