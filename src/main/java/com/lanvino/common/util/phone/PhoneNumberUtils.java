package com.lanvino.common.util.phone;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.util.Validator;

import java.util.Locale;

/**
 * Phone numbers as the user reads them (formatted for the device's country when the brand
 * formats numbers) and as they are dialed (without what the formatting put in).
 */
public class PhoneNumberUtils {

	@Nullable
	private static PhoneNumberUtils sInstance;

	private final Settings mSettings;

	private PhoneNumberUtils(@NonNull Settings settings) {
		mSettings = settings;
	}

	@NonNull
	public static synchronized PhoneNumberUtils get(@NonNull Settings settings) {
		if (sInstance == null) {
			sInstance = new PhoneNumberUtils(settings);
		}
		return sInstance;
	}

	public void destroy() {
		synchronized (PhoneNumberUtils.class) {
			if (sInstance == this) {
				sInstance = null;
			}
		}
	}

	/**
	 * The number to dial: with formatting on, the spaces, parentheses and dots it put in are
	 * dropped; with stripDash the dashes. An address or a name is only trimmed.
	 */
	public static String getCompletelyGoodPhoneNumber(@Nullable String number, boolean phoneNumberFormatting, boolean stripDash) {
		if (number == null) {
			return null;
		}
		String result = number.trim();
		if (!Validator.isNumeric(result)) {
			return result;
		}
		if (phoneNumberFormatting) {
			result = result.replaceAll("[\\s().]", "");
		}
		if (stripDash) {
			result = result.replace("-", "");
		}
		return result;
	}

	/**
	 * The number formatted for the device's country ("6045550100" in Canada gives
	 * "604-555-0100") when the brand formats numbers, or always when forced; an address, a name or
	 * a number the country's rules do not know stays as it is.
	 */
	@NonNull
	public String getFormattedNumber(@NonNull String number, boolean force) {
		if (!(force || mSettings.getBool(ESetting.FeaturePhoneNumberFormatting)) || !Validator.isNumeric(number)) {
			return number;
		}
		String formatted = android.telephony.PhoneNumberUtils.formatNumber(number, Locale.getDefault().getCountry());
		return formatted == null ? number : formatted;
	}
}
