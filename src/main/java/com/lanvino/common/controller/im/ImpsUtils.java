package com.lanvino.common.controller.im;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.contacts.local.data.PhoneNumber;
import com.lanvino.common.controller.license.features.EFeature;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.SipAddressUtils;
import com.lanvino.common.util.Validator;
import com.counterpath.sdk.SipInstantMessage;
import com.counterpath.sdk.XmppApiRoster;
import com.counterpath.sdk.XmppRoster;
import com.counterpath.sdk.XmppRosterJsonProxy;

import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static helpers of IM and presence: address forms, conversation and account types, the XMPP
 * rosters of the accounts, and the mapping of XMPP presence to the app's statuses.
 */
public class ImpsUtils {

	/** XMPP presence "show" values of a roster resource. */
	private static final int XMPP_PRESENCE_AVAILABLE = 0;
	private static final int XMPP_PRESENCE_CHAT = 1;
	private static final int XMPP_PRESENCE_AWAY = 2;
	private static final int XMPP_PRESENCE_EXTENDED_AWAY = 3;
	private static final int XMPP_PRESENCE_DND = 4;
	/** User activity (XEP-0108) general types that change the shown status. */
	private static final int XMPP_ACTIVITY_EATING = 2;
	private static final int XMPP_ACTIVITY_TALKING = 8;

	/** The XMPP roster of each account, by account nickname. */
	private static final Map<String, XmppRoster> sRosters = new ConcurrentHashMap<>();

	/** "host:port" gives "host"; "user@host:port" gives "user@host"; a bracketed IPv6 host keeps its colons. */
	public static String removePortFromDomain(String address) {
		if (address == null) {
			return null;
		}
		int at = address.lastIndexOf('@');
		String user = at < 0 ? "" : address.substring(0, at + 1);
		String host = address.substring(at + 1);
		int colon = host.lastIndexOf(':');
		int bracket = host.lastIndexOf(']');
		if (colon > 0 && colon > bracket && (bracket >= 0 || host.indexOf(':') == colon)) {
			host = host.substring(0, colon);
		}
		return user + host;
	}

	/** "user@domain" gives "user"; an address without a domain is returned as it is. */
	public static String removeDomainFromAddress(String address) {
		if (address == null) {
			return null;
		}
		int at = address.indexOf('@');
		return at < 0 ? address : address.substring(0, at);
	}

	/** "user@domain" gives "domain"; "" without a domain. */
	public static String getDomainFromAddress(String address) {
		if (address == null) {
			return "";
		}
		int at = address.indexOf('@');
		return at < 0 ? "" : address.substring(at + 1);
	}

	/** The domain of "user@domain", without its port ("host:5061" gives "host") when asked. */
	public static String getDomainFromAddress(String address, boolean removePort) {
		String domain = getDomainFromAddress(address);
		return removePort ? removePortFromDomain(domain) : domain;
	}

	/** The user part of a (SIP) address: "sip:alice@example.com" gives "alice". */
	public static String getUsernameFromAddress(String address) {
		return removeDomainFromAddress(removeExtraStrFromAddress(address));
	}

	/**
	 * Keeps only the address of a header value: "\"Bob\" <sip:bob@host;transport=tcp>" gives
	 * "bob@host".
	 */
	public static String removeExtraStrFromAddress(String address) {
		if (address == null) {
			return null;
		}
		String result = address.trim();
		int open = result.indexOf('<');
		if (open >= 0) {
			int close = result.indexOf('>', open);
			result = close < 0 ? result.substring(open + 1) : result.substring(open + 1, close);
		}
		result = SipAddressUtils.unSipify(result.trim());
		int params = result.indexOf(';');
		if (params >= 0) {
			result = result.substring(0, params);
		}
		return result;
	}

	/** The bare address of a SIP URI, without scheme, parameters or port. */
	public static String cleanupUri(String uri) {
		return removePortFromDomain(removeExtraStrFromAddress(uri));
	}

	/** The bare JID of a full one: "alice@example.com/phone" gives "alice@example.com". */
	public static String getRemoteAddress(String jid) {
		if (jid == null) {
			return null;
		}
		int slash = jid.indexOf('/');
		return slash < 0 ? jid : jid.substring(0, slash);
	}

	/** The account's "user@domain", without a port. */
	public static String getUserAtDomainForAccount(Account account) {
		return account.getStr(EAccountSetting.UserName) + "@" + removePortFromDomain(account.getStr(EAccountSetting.Domain));
	}

	/** The account's address: its user name, with the domain added when the name has none. */
	public static String getAddressWithDomain(Account account) {
		String userName = account.getStr(EAccountSetting.UserName);
		if (userName != null && userName.contains("@")) {
			return userName;
		}
		return userName + "@" + removePortFromDomain(account.getStr(EAccountSetting.Domain));
	}

	/**
	 * The SMS peer of a number as its conversation keys it: separators stripped from a phone
	 * number, any domain kept; an SMS API account reaches bare numbers only, so it gets none.
	 */
	public static String getSanitizedSMSNumber(PhoneNumber phoneNumber, Account account) {
		String number = phoneNumber.getNumber();
		String user = Validator.getSanitizedPhoneNumber(SipAddressUtils.removeDomain(number));
		String domain = SipAddressUtils.getDomain(number);
		if (TextUtils.isEmpty(domain) || (account != null && account.getType() == EAccountType.SmsApi)) {
			return user;
		}
		return user + "@" + domain;
	}

	/** XMPP conversations (1, 11, 14) and SMS API ones (4) have their own account types; the rest are SIP. */
	public static EAccountType getAccountTypeFromConversationType(int type) {
		switch (type) {
			case 1:
			case 11:
			case 14:
				return EAccountType.Xmpp;
			case 4:
				return EAccountType.SmsApi;
			default:
				return EAccountType.Sip;
		}
	}

	/** An id for a SIP message, unique while the app runs. */
	public static String getSipMsgUniqueId(SipInstantMessage message) {
		return "SIP-" + message.handle();
	}

	/** 00:00 of the day of the given time, in the local time zone. */
	public static long getLocalMidnightTime(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	/** The licence has IM and presence. */
	public static boolean isImpsFeatureEnabled() {
		return Controllers.get().license.checkFeature(EFeature.IMPS);
	}

	/** IM and presence are turned on in the settings. */
	public static boolean isImpsEnabled() {
		return Controllers.get().settings.getBool(ESetting.ImPresence);
	}

	//region XMPP rosters
	/** The account's roster; one made on an SDK account that the account has since replaced is gone with it. */
	public static XmppRoster getXmppRoster(String accountNickname) {
		XmppRoster roster = accountNickname == null ? null : sRosters.get(accountNickname);
		Account account = roster == null || roster instanceof XmppRosterJsonProxy || Controllers.get().accounts == null ? null
				: Controllers.get().accounts.getAccountByNickname(accountNickname);
		if (account != null && account.getSdkXmppAccount() != null && account.getSdkXmppAccount() != roster.getApi().getAccount()) {
			sRosters.remove(accountNickname, roster);
			return null;
		}
		return roster;
	}

	/** Creates the account's roster. */
	public static void createXmppRoster(String accountNickname, XmppApiRoster rosterApi) {
		sRosters.put(accountNickname, rosterApi.createRoster());
	}

	/** Takes the roster that already exists on the SDK side under the given handle. */
	public static void createXmppRoster(String accountNickname, XmppApiRoster rosterApi, int rosterHandle) {
		XmppRoster roster = rosterApi.getRoster(rosterHandle);
		if (roster != null) {
			sRosters.put(accountNickname, roster);
		}
	}
	//endregion

	//region XMPP presence
	/** A canned presence carries the status id (EPresenceStatus.getId). */
	public static EPresenceStatus getXmppUIPresenceStatusFromSDKCannedStatus(int cannedStatus) {
		for (EPresenceStatus status : EPresenceStatus.values()) {
			if (status.getId() == cannedStatus) {
				return status;
			}
		}
		return EPresenceStatus.Unknown;
	}

	/** Appearing offline is published as offline. */
	public static int getXmppSDKCannedPresenceFromUiPresence(EPresenceStatus status) {
		return (status == EPresenceStatus.AppearOffline ? EPresenceStatus.Offline : status).getId();
	}

	/**
	 * The status of one resource from its presence type and user activity: talking is on the
	 * phone, eating is out to lunch; otherwise the presence type decides.
	 */
	public static EPresenceStatus getXmppUIPresenceStatusFromJni(int presenceType, int activityGeneralType, int activitySpecificType) {
		if (activityGeneralType == XMPP_ACTIVITY_TALKING) {
			return EPresenceStatus.OnThePhone;
		}
		if (activityGeneralType == XMPP_ACTIVITY_EATING) {
			return EPresenceStatus.OutToLunch;
		}
		switch (presenceType) {
			case XMPP_PRESENCE_AVAILABLE:
			case XMPP_PRESENCE_CHAT:
				return EPresenceStatus.Available;
			case XMPP_PRESENCE_AWAY:
			case XMPP_PRESENCE_EXTENDED_AWAY:
				return EPresenceStatus.Away;
			case XMPP_PRESENCE_DND:
				return EPresenceStatus.DoNotDisturb;
			default:
				return EPresenceStatus.Offline;
		}
	}

	/** Of several resources the most reachable one is shown: the higher, the more reachable. */
	public static int getAggregationPriority(EPresenceStatus status) {
		switch (status) {
			case Available:
			case Connected:
				return 10;
			case OnThePhone:
				return 9;
			case Busy:
				return 8;
			case DoNotDisturb:
				return 7;
			case Away:
			case BeRightBack:
			case OutToLunch:
			case Idle:
				return 6;
			case OnVacation:
			case OnHoliday:
				return 5;
			case Offline:
			case AppearOffline:
				return 1;
			default:
				return 0;
		}
	}
	//endregion
}
