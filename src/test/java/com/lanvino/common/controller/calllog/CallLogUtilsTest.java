/*
 * Exercises CallLogUtils.compareNumbers with pairs that must match despite punctuation, spaces, a
 * leading plus, letter case, a port or a missing domain. It also uses pairs that must not match
 * because the domain, the user part or a digit differs.
 */
package com.lanvino.common.controller.calllog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The number comparison the call log's grouping and contact matching rest on (CallLogUtils.compareNumbers). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CallLogUtilsTest {

	@Test
	public void numbersMatchAcrossFormattingAndMissingDomainButNotAcrossDomains() {
		// The dash, the letter case and ":5060" are all ignored.
		assertTrue(CallLogUtils.compareNumbers("555-1234@example.com", "5551234@EXAMPLE.com:5060"));
		assertTrue(CallLogUtils.compareNumbers("+1 (604) 555-1234", "16045551234@example.com"));
		// A bare name matches the same name with a domain, regardless of case.
		assertTrue(CallLogUtils.compareNumbers("Alice@example.com", "alice"));
		// The same number under two different domains does not match.
		assertFalse(CallLogUtils.compareNumbers("5551234@example.com", "5551234@other.com"));
		assertFalse(CallLogUtils.compareNumbers("alice@example.com", "alicia@example.com"));
		assertFalse(CallLogUtils.compareNumbers("5551234", "5551235"));
	}
}
