package com.lanvino.common.controller.contacts.genband;

import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.contacts.buddy.BuddyRequest;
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
		GenbandFriendDataObject friend = new GenbandFriendDataObject(GenbandFriendDataObject.ContactType.ePab,
				request.getAccountNickname());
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
		entry.setEmail(friend.getEmail());
		entry.setPhotoUrl(friend.getAvatarUrl());
		entry.setBuddy(friend.isBuddy());
		return entry;
	}
}
