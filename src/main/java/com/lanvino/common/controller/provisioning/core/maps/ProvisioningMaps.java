package com.lanvino.common.controller.provisioning.core.maps;

import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.EBriaXUserType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.gui.EGuiElement;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Names used in provisioning answers.
 */
public final class ProvisioningMaps {

	private static final Map<String, EAccountSetting> ACCOUNT_DATA_MAP = new HashMap<>();

	static {
		// An account's data elements are named as its settings, but for what only the client sets.
		for (EAccountSetting setting : EnumSet.complementOf(EnumSet.of(EAccountSetting.Id, EAccountSetting.AccountType, EAccountSetting.TemplateType)))
			ACCOUNT_DATA_MAP.put(setting.name(), setting);
		// The entries of an account's dns_list, in order.
		ACCOUNT_DATA_MAP.put("dnsServer1", EAccountSetting.CustomDns1);
		ACCOUNT_DATA_MAP.put("dnsServer2", EAccountSetting.CustomDns2);
		ACCOUNT_DATA_MAP.put("dnsServer3", EAccountSetting.CustomDns3);
		ACCOUNT_DATA_MAP.put("dnsServer4", EAccountSetting.CustomDns4);
	}

	private ProvisioningMaps() {
	}

	/**
	 * Account setting of each data element name of a provisioned account.
	 */
	public static Map<String, EAccountSetting> getAccountDataMap() {
		return Collections.unmodifiableMap(ACCOUNT_DATA_MAP);
	}

	/**
	 * GUI visibilities that a user type imposes: a Managed user's accounts are managed for them, so
	 * the Accounts screen is hidden.
	 */
	public static Map<EGuiElement, EGuiVisibility> getBriaXUserTypeVisibilities(EBriaXUserType userType) {
		Map<EGuiElement, EGuiVisibility> visibilities = new EnumMap<>(EGuiElement.class);
		if (userType == EBriaXUserType.Managed)
			visibilities.put(EGuiElement.Accounts, EGuiVisibility.Hidden);
		return visibilities;
	}
}
