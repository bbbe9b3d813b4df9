package com.lanvino.common.buddy;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.contacts.buddy.VCard;
import com.lanvino.common.controller.contacts.buddy.VCardPhoneNumber;
import com.lanvino.common.controller.contacts.buddy.XmppBuddy;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.javashims.JavaSupplier;
import com.lanvino.common.util.Validator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A search utility class to find a buddy by call info.
 */
public class BuddyFinderByNumberOrName {

	private final JavaSupplier<Collection<Buddy>> mBuddiesSupplier;

	/**
	 * The supplier is queried on every lookup, so each search sees the current buddy list.
	 */
	public BuddyFinderByNumberOrName(final JavaSupplier<Collection<Buddy>> buddiesSupplier) {
		mBuddiesSupplier = buddiesSupplier;
	}

	/**
	 * Retrieves a buddy that matches the given call info. Buddies whose IM address matches are
	 * checked first, then buddies whose VCard softphone or phone numbers match. If a name is
	 * given, the matching buddy must also have that name.
	 *
	 * @param imAddress impps address to find
	 * @param name      calleeInfo to match
	 * @return buddy object if match is found; null otherwise.
	 */
	@Nullable
	public Buddy getBuddyByCallInfo(@NonNull final String imAddress, @Nullable final String name) {
		// The supplier must not return null; an empty collection yields null at once.
		Collection<Buddy> buddies = mBuddiesSupplier.get();
		if (buddies.isEmpty()) {
			return null;
		}

		final List<Buddy> buddiesWithMatchingImAddress = new ArrayList<>();
		final List<Buddy> buddiesWithMatchingPhoneNumber = new ArrayList<>();

		for (final Buddy b : buddies) {

			// An IM address match takes priority. A buddy that matches here is never also checked
			// against its VCard numbers.
			if (TextUtils.equals(b.getImAddress(), imAddress)) {
				buddiesWithMatchingImAddress.add(b);
			} else if (matchVCardNumber(imAddress, b)) {
				buddiesWithMatchingPhoneNumber.add(b);
			}
		}

		for (final Buddy buddy : buddiesWithMatchingImAddress) {

			// An empty or null name accepts the first address match in iteration order.
			if (TextUtils.isEmpty(name) || TextUtils.equals(buddy.getDisplayName(), name)) {
				return buddy;
			}
		}

		for (final Buddy buddy : buddiesWithMatchingPhoneNumber) {

			String originalName = buddy.getDisplayName();
			// This cast assumes every buddy in this list is an XmppBuddy, which holds because
			// matchVCardNumber only returns true for XmppBuddy.
			final VCard vCard = ((XmppBuddy) buddy).getVCard();

			// When the VCard has a formatted name, it replaces the display name for the name
			// comparison.
			if (vCard != null && !TextUtils.isEmpty(vCard.getFormattedName())) {
				originalName = vCard.getFormattedName();
			}
			
			if (TextUtils.isEmpty(name) || TextUtils.equals(originalName, name)) {
				return buddy;
			}
		}

		return null;
	}

	/**
	 * Matches the number against the VCard softphone or the sanitized VCard phone numbers.
	 *
	 * @param number calleeInfo to find
	 * @param buddy  to match
	 * @return true if there is a match; false otherwise
	 */
	private static boolean matchVCardNumber(@NonNull final String number, @Nullable final Buddy buddy) {

		if (buddy instanceof XmppBuddy) {

			final VCard vCard = ((XmppBuddy) buddy).getVCard();

			if (vCard != null) {

				// The softphone field is compared raw, without sanitizing, unlike the phone list
				// below.
				if (TextUtils.equals(vCard.getSoftphone(), number)) {
					return true;
				}

				for (final VCardPhoneNumber phoneInfo : vCard.getPhoneList()) {

					if (matchNumbers(number, Validator.getSanitizedPhoneNumber(phoneInfo.number))) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Matches softphone number to the sanitized phone number exactly or without a domain.
	 *
	 * @param number to match
	 * @param rhs    to match
	 * @return true if there is a match; false otherwise
	 */
	private static boolean matchNumbers(@NonNull final String number, @Nullable final String rhs) {

		// This tries an exact match first, then strips the domain from the number and sanitizes
		// it. For example, if removeDomainFromAddress turns "123@host" into "123", that can equal
		// a sanitized VCard "123".
		return number.equals(rhs) || Validator.getSanitizedPhoneNumber(
				ImpsUtils.removeDomainFromAddress(number)).equals(rhs);
	}
}
