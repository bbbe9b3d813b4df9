/*
 * Builds and parses the pipe-separated friend keys that identify contacts, and offers helpers for
 * addresses, display names, avatar downloads and per-account settings. getFriendKey joins an IM
 * type prefix, the SIP account's "user@domain" and the friend's softphone address.
 * getImTypeFromNewFriendKey, getImAdressFromNewFriendKey and getFriendByKey read keys in that form
 * back. All members are static and hold no state beyond constants, but several read the current
 * accounts through Controllers or BriaGraph, so results depend on which accounts are configured at
 * call time.
 */
package com.lanvino.common.util.genband;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.contacts.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contacts.genband.GenbandFriendDataObject;
import com.lanvino.common.controller.contacts.local.data.PhoneNumber;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.http.v2.CpcHttpConnection;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FriendUtils {

	private static final String LOG_TAG = "FriendUtils";

	private static final Pattern IP_PATTERN = Pattern
			.compile("^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");

	/**
	 * Escaped because String.split takes a regex; an unescaped "|" would match the empty string
	 * and split between every character.
	 */
	private static final String REGEX_SMALL_SEPARATOR = "\\|";

	private static final String SMALL_SEPARATOR = "|";

	private static final String SIP_PREFIX = "SIP";
	private static final String XMPP_PREFIX = "XMPP";

	// Imps protocol type
	public static final int IM_XMPP = 1;
	/**
	 * Values returned by getImTypeFromNewFriendKey, which returns 0 when the prefix is neither
	 * "SIP" nor "XMPP".
	 */
	public static final int IM_SIP = 2;

	// GBS Mobile Data Call Modes
	public static final int MOBILE_DATA_CLIENT_MODE_NONE				= 0;
	public static final int MOBILE_DATA_CLIENT_MODE_USE_VOIP			= 1;
	public static final int MOBILE_DATA_CLIENT_MODE_USE_CS				= 2;
	public static final int MOBILE_DATA_CLIENT_MODE_USE_SSD				= 100;
	public static final int MOBILE_DATA_CLIENT_MODE_USE_C2DIAL			= 101;
	public static final int MOBILE_DATA_CLIENT_MODE_USE_PROMPTME		= 200;

	
	// Prefixes
	public final static String PREFIX_CALL = "PREFIX_CALL";
	public final static String PREFIX_ANONYMOUS_CALL = "*67";
	
	// Bundles
	public final static String FRIEND_NAME = "FRIEND_NAME";
	public final static String FRIEND_DISPLAY_NAME = "FRIEND_DISPLAY_NAME";
	public final static String FRIEND_NICK_NAME = "FRIEND_NICK_NAME";	
	public final static String FOR_GRAB = "FOR_GRAB";
	public final static String OFFER_VIDEO = "OFFER_VIDEO";

	/**
	 * Returns null for a null friend; otherwise builds "TYPE|user@domain|softphone", e.g.
	 * "SIP|me@host|friend@host". The middle part comes from the SIP account, so the same friend
	 * gets a different key after that account's user name or domain changes.
	 */
	public static String getFriendKey(GenbandFriendDataObject genbandFriendDataObject) {
		String friendKey = null;
		String imType = SIP_PREFIX;
		if (genbandFriendDataObject == null) {
			Log.i(LOG_TAG, "getFriendKey() - genbandFriendDataObject is null");
			return friendKey;
		}
		// Only the eXmpp contact type switches the prefix; every other type keeps the "SIP"
		// default.
		if (Objects.equals(genbandFriendDataObject.getType().name(),
				GenbandFriendDataObject.ContactType.eXmpp.name())) {
			imType = XMPP_PREFIX;
		}
		friendKey = imType + SMALL_SEPARATOR + getFullUserNameAndDomain() + SMALL_SEPARATOR
				+ genbandFriendDataObject.getSoftphone();
		return friendKey;
	}

	private static String getFullUserNameAndDomain() {
		return  Controllers.get().accounts.getAccount(AccountsFilter.SIP).getStr(EAccountSetting.UserName) + "@" +
				Controllers.get().accounts.getAccount(AccountsFilter.SIP).getStr(EAccountSetting.Domain);
	}
	
	public static Bitmap getBitmapFromURLv2(String imageUrl) {
		CpcHttpConnection connection = null;
		try {
			if (TextUtils.isEmpty(imageUrl)) {
				return null;
			}
			URL imgurl = new URL(imageUrl);
			int response = -1;

			// Any failure from here on, including a malformed URL or a failed decode, is caught
			// below and turned into a null result.
			connection = Factories.getHttpClientFactory().newHttpConnection(imgurl);
			response = connection.getResponseCode();			
			boolean error = false;
			// Only 302, 301 and 303 are treated as redirects, and just one hop is followed; a
			// second redirect reaches decodeStream as a non-image body.
			switch(response)
			{
				case HttpURLConnection.HTTP_MOVED_TEMP: error = true; break;
				case HttpURLConnection.HTTP_MOVED_PERM: error = true; break;
				case HttpURLConnection.HTTP_SEE_OTHER: error = true; break;
			}
			if(error){
				// If the Location header is absent, new URL(null) throws and the method returns
				// null.
				String newUrl = connection.getHeaderField( "Location" );			
				
				// open the new connection again
				connection.disconnect();
				connection = Factories.getHttpClientFactory().newHttpConnection(new URL(newUrl));
				Log.d(LOG_TAG, "Redirect to URL : " + newUrl);
			}			

			return BitmapFactory.decodeStream(connection.getInputStream());

		} catch (Exception e) {
			Log.d(LOG_TAG, "Could not get photo from URL: " + imageUrl + " e: " + e);
			return null;
		}
		finally{
			if(connection != null)
				connection.disconnect();
		}
	}

	/**
	 * For "XMPP|me@host|friend@host" the first field gives IM_XMPP; a key with no separator, or an
	 * unknown prefix, gives 0.
	 */
	public static int getImTypeFromNewFriendKey(String friendKey) {
		int imType = 0;
		String[] friendKeys = friendKey.split(REGEX_SMALL_SEPARATOR);
		if (friendKeys.length > 1) {
			switch (friendKeys[0]) {
			case SIP_PREFIX:
				imType = IM_SIP;
				break;
			case XMPP_PREFIX:
				imType = IM_XMPP;
				break;
			default:
				// do nothing
				break;
			}
		}
		return imType;
	}

	/**
	 * Returns the third field, the softphone address from getFriendKey, or null when the key has
	 * fewer than three fields.
	 */
	public static String getImAdressFromNewFriendKey(String friendKey) {
		String friendAdress = null;
		String[] friendKeys = friendKey.split(REGEX_SMALL_SEPARATOR);
		if (friendKeys.length >= 3) {
			friendAdress = friendKeys[2];
		}
		return friendAdress;
	}

	/**
	 * XMPP keys return null before any lookup. Other keys also need a primary account before the
	 * contact module is asked for the stored contact.
	 */
	public static GenbandFriendDataObject getFriendByKey(String friendKey) {
		if (getImTypeFromNewFriendKey(friendKey) == IM_XMPP) {
			// can't create contact for XMPP, we have information only
			return null;
		}
		if (Controllers.get().accounts.getPrimaryAccount() == null) {
			Log.i(LOG_TAG, "getFriendByKey() - account is null");
			return null;
		}

		GenbandFriendDataObject contact = BriaGraph.INSTANCE.getGenbandContactModule().getFriendContactByFriendKey(friendKey);

		if (contact == null) {
			Log.i(LOG_TAG, "getFriendByKey() - genbandFriendData is null");
			return null;
		}

		return contact;
	}

	public static String replaceIpWithDomain(String key, @NonNull Account account) {
		if (isDomainIpAddress(ImpsUtils.getDomainFromAddress(key, true))) {
			int startIndexOfUserName = key
					.indexOf("@") + 1;
			String userDomain = account.getSettingValue(
					EAccountSetting.Domain).toString();
			key = key.substring(0, startIndexOfUserName) + userDomain;
		}
		return key;
	}

	/**
	 * Each of the four octets must lie in 0 to 255, with leading zeros allowed ("001"); host names
	 * and IPv6 addresses do not match.
	 */
	private static boolean isDomainIpAddress(String ip) {
		Matcher matcher = IP_PATTERN.matcher(ip);
		return matcher.matches();
	}

	/**
	 * Gives "First Last | nick", "First | nick", "Last | nick", or the nickname alone when both
	 * names are empty. First and last names must be non-null because isEmpty is called on them.
	 */
	public static String getFormattedFriendDisplayName(GenbandFriendDataObject genbandFriendDataObject) {
		
		String fullName = "";
		String shortName = genbandFriendDataObject.getNickName();
		String firstName = genbandFriendDataObject.getFirstName();
		String lastName = genbandFriendDataObject.getLastName();
		
		if(firstName.isEmpty() && lastName.isEmpty()){
			fullName = shortName;
		}
		else if(!firstName.isEmpty() && !lastName.isEmpty()){
			fullName = firstName + " " + lastName + " | " + shortName;
		}
		else if(!firstName.isEmpty()){
			fullName = firstName + " | " + shortName;
		}
		else if(!lastName.isEmpty()){
			fullName = lastName + " | " + shortName;
		}
		return fullName;
	}
	
	/**
	 * Uses the primary account's domain, whereas getFullUserNameAndDomain uses the SIP-filtered
	 * account.
	 */
	public static String makeFullUserNameAndDomain(String name){
		return name + "@" + Controllers.get().accounts.getPrimaryAccount().
				getSettingValue(EAccountSetting.Domain).toString();
	}
	
	/**
	 * Returns the text before the first "@", or an empty string when there is none.
	 */
	public static String getUserNameFromFullAddress(String fullAddress){
		if(fullAddress.contains("@"))
			return fullAddress.substring(0, fullAddress.indexOf("@"));
		else
			return "";
	}

	/**
	 * The "sip:" check is case-sensitive, so "SIP:x" becomes "sip:SIP:x".
	 */
	public static String addPrefixSipToUri (String uri) {
		uri = uri.trim();
		if (!uri.startsWith("sip:")) {
			uri = "sip:".concat(uri);
		}
		return uri;
	}
	
	/**
	 * Matches the number by exact string equality and returns the subtype label of the first
	 * matching phone, or an empty string if none matches.
	 */
	public static String getPhoneTypeForFriend(Context context, String phoneNumber, GenbandFriendDataObject genbandFriendDataObject) {
		String result = "";
		if (genbandFriendDataObject == null || TextUtils.isEmpty(phoneNumber)) {
			Log.i(LOG_TAG, "getPhoneTypeForFriend() error, number is empty or friend is null");
			return result;
		}else{
			for (PhoneNumber phone : GenbandContactDataConversion.getFriendsContact(genbandFriendDataObject).getAllPhoneNumbers()){
				if (TextUtils.equals(phoneNumber, phone.getNumber())){
					return phone.getSubTypeString(context);
				}
			}
		}
		return result;
	}
	
	public static boolean isEnabledAddFriendForAccount(Account account) {
		return account.getBool(EAccountSetting.GenbandAccEnablePersonalAddressBook);
	}
	
	public static boolean isCCCDEnabledForAccount(@NonNull Account account, Context context) {
		return false;
	}
	
	/**
	 * The Wi-Fi calling mode setting applies only when the network type is WIFI; any other
	 * connection type reads the mobile data calling mode.
	 */
	public static int getCallModeForAccount(Account account, Context context) {
		EAccountSetting callModeSetting =
				BriaGraph.INSTANCE.getNetworkModule().getConnectionType() == INetworkObserver.ENetworkType.WIFI ?
						EAccountSetting.GenbandAccWifiCallingMode : EAccountSetting.GenbandMobileDataCallingMode;
		return account.getInt(callModeSetting);
	}
}
