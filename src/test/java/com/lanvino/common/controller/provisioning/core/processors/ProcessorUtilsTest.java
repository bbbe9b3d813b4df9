/*
 * Checks ProcessorUtils.parse for a request made with alice/secret. The placeholders
 * $loginusername$ and $loginpassword$ in provisioned text are replaced by the request's
 * credentials. Numbers, booleans and enum indexes become each setting's stored value, and parse
 * returns null for text the setting can't take.
 */
package com.lanvino.common.controller.provisioning.core.processors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanvino.common.controller.provisioning.core.ProvisioningRequest;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EIpVersionType;
import com.lanvino.common.controller.settings.branding.ETsmTransportType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The rules by which provisioned text becomes a setting's value.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ProcessorUtilsTest {

	private final ProvisioningRequest mRequest = new ProvisioningRequest("alice", "secret", null, null, null);

	@Test
	public void provisionedTextIsConvertedByTheRulesOfItsSetting() {
		assertEquals("alice@sip.example", ProcessorUtils.parse(mRequest, EAccountSetting.AuthName, "$loginusername$@sip.example").toStorage());
		assertEquals("secret", ProcessorUtils.parse(mRequest, EAccountSetting.Password, "$loginpassword$").toStorage());
		// 5000 is expected back as 3600, so a value past the setting's limit is brought down to it
		// rather than refused.
		assertEquals(3600, (int) ProcessorUtils.parse(mRequest, ESetting.LogoutWhenChargingTimeInterval, "5000").convert(null, Integer.class));
		// For this setting, a provisioned true is expected to be stored as false.
		assertEquals(false, ProcessorUtils.parse(mRequest, ESetting.VerifyHttpsCert, "true").convert(null, Boolean.class));
		// Provisioned index 0 maps to IPv6, and for the transport setting to the second constant,
		// so provisioned numbers are not the enums' ordinals.
		assertEquals(EIpVersionType.IPv6, ProcessorUtils.parse(mRequest, EAccountSetting.IpVersionTypeWifi, "0").convert(null, EIpVersionType.class));
		assertEquals(ETsmTransportType.values()[1], ProcessorUtils.parse(mRequest, EAccountSetting.TsmTransportAcc, "0").convert(null, ETsmTransportType.class));

		// Text that isn't a boolean, or an index the setting has no value for, gives null and not
		// a default.
		assertNull(ProcessorUtils.parse(mRequest, ESetting.VerifyHttpsCert, "perhaps"));
		assertNull(ProcessorUtils.parse(mRequest, EAccountSetting.DtmfType, "99"));
	}
}
