package com.lanvino.common.util.im;

import android.support.annotation.Nullable;

/**
 * One party of a conversation, known by its buddy key "PREFIX|account|address" (see BuddyKeyUtils).
 */
public class Participant {

	public enum EParticipantType {
		SIP, XMPP, SMSAPI
	}

	private final String mKey;
	private final EParticipantType mType;
	private final String mAccount;
	private final String mRemoteAddress;

	/** Reads type, account and address from the key's parts. */
	public Participant(String key) {
		mKey = key;
		String[] parts = key.split("\\|");
		mType = typeOfPrefix(parts[0]);
		mAccount = parts.length > 1 ? parts[1] : "";
		mRemoteAddress = parts.length > 2 ? parts[2] : null;
	}

	public Participant(String key, EParticipantType type, String account) {
		mKey = key;
		mType = type;
		mAccount = account;
		String[] parts = key.split("\\|");
		mRemoteAddress = parts.length > 2 ? parts[2] : null;
	}

	@Nullable
	private static EParticipantType typeOfPrefix(String prefix) {
		switch (prefix) {
			case "SIP": return EParticipantType.SIP;
			case "XMPP": return EParticipantType.XMPP;
			case "SmsApi": return EParticipantType.SMSAPI;
			default: return null;
		}
	}

	public String getKey() {
		return mKey;
	}

	public EParticipantType getType() {
		return mType;
	}

	public String getAccount() {
		return mAccount;
	}

	public String getRemoteAddress() {
		return mRemoteAddress;
	}

	/** The name shown for the participant: its address, or the key when it has none. */
	public String getName() {
		return mRemoteAddress != null ? mRemoteAddress : mKey;
	}

	/** The user part of the address (a number for SIP and SMS parties), as a new contact stores it. */
	@Nullable
	public String getNumberForContact() {
		if (mRemoteAddress == null)
			return null;
		int at = mRemoteAddress.indexOf('@');
		return at < 0 ? mRemoteAddress : mRemoteAddress.substring(0, at);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Participant && mKey.equals(((Participant) o).mKey);
	}

	@Override
	public int hashCode() {
		return mKey.hashCode();
	}

	@Override
	public String toString() {
		return mKey;
	}
}
