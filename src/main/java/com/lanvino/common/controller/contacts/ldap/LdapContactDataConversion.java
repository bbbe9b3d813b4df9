package com.lanvino.common.controller.contacts.ldap;

import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.controller.contacts.local.data.ContactEmailAddressData;
import com.lanvino.common.controller.contacts.local.data.PhoneNumber;

/**
 * Turns LDAP directory entries into contacts to show or to copy into the phone book.
 */
public class LdapContactDataConversion {

	/** The entry as an LDAP contact named by its DN, with its work, mobile and home numbers and e-mail. */
	public static Contact getDirectoryContact(LdapContactDataObject entry) {
		Contact contact = new Contact(Contact.Type.LDAP, entry.getUniqueIdentifier());
		contact.setDisplayName(entry.getDisplayName());
		contact.setFirstName(entry.getFirstName());
		contact.setLastName(entry.getLastName());
		addPhone(contact, Phone.TYPE_WORK, entry.getWorkPhone());
		addPhone(contact, Phone.TYPE_MOBILE, entry.getMobilePhone());
		addPhone(contact, Phone.TYPE_HOME, entry.getHomePhone());
		if (!TextUtils.isEmpty(entry.getEmail())) {
			contact.getEmails().add(new ContactEmailAddressData(entry.getEmail()));
		}
		return contact;
	}

	private static void addPhone(Contact contact, int subType, String number) {
		if (!TextUtils.isEmpty(number)) {
			contact.getPhones().add(new PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, subType, number));
		}
	}
}
