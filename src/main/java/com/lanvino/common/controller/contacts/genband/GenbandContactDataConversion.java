package com.lanvino.common.controller.contacts.genband;

import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.contacts.buddy.BuddyRequest;
import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.controller.contacts.local.data.ContactEmailAddressData;
import com.lanvino.common.controller.contacts.local.data.PhoneNumber;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.util.SipAddressUtils;
import com.counterpath.sdk.pb.Genbandsopi;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts between the SOPI address book entries, buddies and buddy requests and
 * {@link GenbandFriendDataObject}.
 */
public class GenbandContactDataConversion {

	/**
	 * @param owner   user@domain of the account the entries belong to
	 * @param friends true for personal address book entries (friends), false for directory entries
	 * @return an empty list for a null list
	 */
	public static ArrayList<GenbandFriendDataObject> getDataObjectList(List<Genbandsopi.AddressBookEntry> entries,
			String owner, boolean friends) {
		ArrayList<GenbandFriendDataObject> list = new ArrayList<>();
		if (entries == null) {
			return list;
		}
		for (Genbandsopi.AddressBookEntry entry : entries) {
			GenbandFriendDataObject friend = new GenbandFriendDataObject(
					friends ? GenbandFriendDataObject.ContactType.ePab : GenbandFriendDataObject.ContactType.eGab, owner);
			friend.setNickName(entry.getNickname());
			friend.setFirstName(entry.getFirstName());
			friend.setLastName(entry.getLastName());
			friend.setSoftphone(entry.getPrimaryContact());
			friend.setHomePhoneNumber(entry.getHomePhone());
			friend.setBusinessPhoneNumber(entry.getBusinessPhone());
			friend.setMobile(entry.getMobile());
			friend.setFax(entry.getFax());
			friend.setPager(entry.getPager());
			friend.setEmail(entry.getEmail());
			friend.setAvatarUrl(entry.getPhotoUrl());
			// Only friends have their presence watched.
			friend.setBuddy(friends && entry.getBuddy());
			list.add(friend);
		}
		return list;
	}

	/**
	 * A SIP buddy shown among the friends. Its key is the buddy's key and its presence the buddy's;
	 * the buddy's own subscription carries it, so it counts as subscribed.
	 */
	public static GenbandFriendDataObject getDataObject(Buddy buddy) {
		// "SIP|user@domain|address"
		String[] key = buddy.getUniqueIdentifier().split("\\|", 3);
		GenbandFriendDataObject friend = new GenbandFriendDataObject(GenbandFriendDataObject.ContactType.eSip,
				key.length == 3 ? key[1] : "");
		friend.setSoftphone(key.length == 3 ? key[2] : "");
		friend.setNickName(buddy.getDisplayName());
		friend.setFirstName(buddy.getFirstName());
		friend.setLastName(buddy.getLastName());
		friend.setPresence(buddy.getPresence());
		friend.setBuddy(true);
		friend.setSubscribed(true);
		return friend;
	}

	/**
	 * A friend request to be added to the address book: its sender as a friend whose presence is
	 * watched.
	 */
	public static GenbandFriendDataObject getDataObject(BuddyRequest request) {
		Account account = Controllers.get().accounts.getAccount(AccountsFilter.SIP);
		GenbandFriendDataObject friend = new GenbandFriendDataObject(GenbandFriendDataObject.ContactType.ePab,
				account == null ? "" : account.getStr(EAccountSetting.UserName) + "@" + account.getStr(EAccountSetting.Domain));
		friend.setSoftphone(SipAddressUtils.unSipify(request.getUri()));
		friend.setNickName(request.getDisplayName());
		friend.setBuddy(true);
		return friend;
	}

	public static Genbandsopi.AddressBookEntry getAddressBookEntry(GenbandFriendDataObject friend) {
		Genbandsopi.AddressBookEntry entry = new Genbandsopi.AddressBookEntry();
		entry.setNickname(friend.getNickName());
		entry.setFirstName(friend.getFirstName());
		entry.setLastName(friend.getLastName());
		entry.setPrimaryContact(friend.getSoftphone());
		entry.setHomePhone(friend.getHomePhoneNumber());
		entry.setBusinessPhone(friend.getBusinessPhoneNumber());
		entry.setMobile(friend.getMobile());
		entry.setFax(friend.getFax());
		entry.setPager(friend.getPager());
		entry.setEmail(friend.getEmail());
		entry.setPhotoUrl(friend.getAvatarUrl());
		entry.setBuddy(friend.isBuddy());
		return entry;
	}

	/** A friend as a contact to show or edit; the nickname also stands in the company field. */
	public static Contact getFriendsContact(GenbandFriendDataObject friend) {
		return toContact(Contact.Type.GENBAND_FRIEND, friend);
	}

	public static Contact getDirectoryContact(GenbandFriendDataObject entry) {
		return toContact(Contact.Type.GENBAND_DIRECTORY, entry);
	}

	/**
	 * An edited contact as a personal address book entry of the SIP account: the company field
	 * holds the nickname, the numbers go by their subtype.
	 */
	public static GenbandFriendDataObject getDataObject(Contact contact) {
		Account account = Controllers.get().accounts.getAccount(AccountsFilter.SIP);
		GenbandFriendDataObject friend = new GenbandFriendDataObject(GenbandFriendDataObject.ContactType.ePab,
				account == null ? "" : account.getStr(EAccountSetting.UserName) + "@" + account.getStr(EAccountSetting.Domain));
		friend.setNickName(contact.getCompany());
		friend.setFirstName(contact.getFirstName() == null ? "" : contact.getFirstName());
		friend.setLastName(contact.getLastName() == null ? "" : contact.getLastName());
		friend.setAvatarUrl(contact.getPhotoUri());
		friend.setPresence(contact.getPresence());
		if (!contact.getEmails().isEmpty()) {
			friend.setEmail(contact.getEmails().get(0).getEmail());
		}
		for (PhoneNumber phone : contact.getAllPhoneNumbers()) {
			String number = phone.getNumber();
			if (TextUtils.isEmpty(number)) {
				continue;
			}
			switch (phone.getSubType()) {
				case PhoneNumber.SUB_TYPE_SOFTPHONE: friend.setSoftphone(number); break;
				case Phone.TYPE_HOME: friend.setHomePhoneNumber(number); break;
				case Phone.TYPE_MOBILE: friend.setMobile(number); break;
				case Phone.TYPE_WORK: friend.setBusinessPhoneNumber(number); break;
				case Phone.TYPE_FAX_HOME: friend.setFax(number); break;
				case Phone.TYPE_PAGER: friend.setPager(number); break;
			}
		}
		return friend;
	}

	private static Contact toContact(Contact.Type type, GenbandFriendDataObject friend) {
		Contact contact = new Contact(type, friend.getUniqueIdentifier());
		contact.setDisplayName(friend.getDisplayName());
		contact.setFirstName(friend.getFirstName());
		contact.setLastName(friend.getLastName());
		contact.setNickname(friend.getNickName());
		contact.setCompany(friend.getNickName());
		contact.setPhotoUri(friend.getAvatarUrl());
		contact.setPhoto(friend.getLoadedPhotoBitmap());
		contact.setPresence(friend.getPresence());
		addPhone(contact, PhoneNumber.SUB_TYPE_SOFTPHONE, friend.getSoftphone());
		addPhone(contact, Phone.TYPE_HOME, friend.getHomePhoneNumber());
		addPhone(contact, Phone.TYPE_MOBILE, friend.getMobile());
		addPhone(contact, Phone.TYPE_WORK, friend.getBusinessPhoneNumber());
		addPhone(contact, Phone.TYPE_FAX_HOME, friend.getFax());
		addPhone(contact, Phone.TYPE_PAGER, friend.getPager());
		if (!TextUtils.isEmpty(friend.getEmail())) {
			contact.getEmails().add(new ContactEmailAddressData(friend.getEmail()));
		}
		return contact;
	}

	private static void addPhone(Contact contact, int subType, String number) {
		if (!TextUtils.isEmpty(number)) {
			contact.getPhones().add(new PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, subType, number));
		}
	}
}
