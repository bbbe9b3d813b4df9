package com.lanvino.common.controller.contacts.bw;

import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.controller.contacts.local.data.ContactEmailAddressData;
import com.lanvino.common.controller.contacts.local.data.PhoneNumber;

/**
 * Turns BroadWorks enterprise directory entries into contacts to show or to copy into the phone
 * book.
 */
public class BWContactDataConversion {

	/**
	 * The entry as a directory contact (of the LDAP type, the remote directory kind) named by its
	 * user id: its number (work), extension (other), mobile and e-mail. Null for no entry.
	 */
	@Nullable
	public static Contact getContact(@Nullable BWContactDataObject entry) {
		if (entry == null) {
			return null;
		}
		Contact contact = new Contact(Contact.Type.LDAP, entry.getUniqueIdentifier());
		contact.setDisplayName(entry.getDisplayName());
		contact.setFirstName(entry.getFirstName());
		contact.setLastName(entry.getLastName());
		addPhone(contact, Phone.TYPE_WORK, entry.getNumber());
		addPhone(contact, Phone.TYPE_OTHER, entry.getExtension());
		addPhone(contact, Phone.TYPE_MOBILE, entry.getMobile());
		if (!TextUtils.isEmpty(entry.getEmailAddress())) {
			contact.getEmails().add(new ContactEmailAddressData(entry.getEmailAddress()));
		}
		return contact;
	}

	private static void addPhone(Contact contact, int subType, String number) {
		if (!TextUtils.isEmpty(number)) {
			contact.getPhones().add(new PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, subType, number));
		}
	}
}
