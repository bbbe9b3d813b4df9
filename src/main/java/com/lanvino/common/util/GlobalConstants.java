package com.lanvino.common.util;

public final class GlobalConstants {

	private GlobalConstants() {
	}

	/**
	 * The contact lists (tabs) a contact can come from. Passed in bundles as a Serializable under
	 * "CONTACT_TYPE".
	 */
	public enum EContactsFilterType {
		TEAM,
		CONTACTS,
		BUDDIES,
		FAVORITES,
		FRIENDS,
		DIRECTORY,
		BROADWORKS,
		LDAP,
		UNKNOWN
	}
}
