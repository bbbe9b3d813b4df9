package com.lanvino.common.sdkwrapper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** What the logs show for the SDK's numeric fields: the number itself, whatever field it is. */
public class SdkFieldDecoderTest {

	@Test
	public void everyFieldIsWrittenAsItsNumber() {
		assertEquals("2", SdkFieldDecoder.decodeSubscriptionState(2));
		assertEquals("-1", SdkFieldDecoder.decodePresenceStatus(-1));
		assertEquals("1004", SdkFieldDecoderKtKt.decodeAccountStatus(1004));
	}
}
