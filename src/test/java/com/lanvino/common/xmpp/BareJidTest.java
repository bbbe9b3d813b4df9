/*
 * Checks BareJid.from: the part after "/" is dropped, so two resources of one address are equal
 * and have equal hash codes, and null or blank input gives null.
 */
package com.lanvino.common.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BareJidTest {

	@Test
	public void fromDropsTheResourceAndKeysMapsByTheBareJid() {
		BareJid full = BareJid.Companion.from("alice@example.org/phone");
		assertEquals("alice@example.org", full.getRawValue());
		assertEquals(BareJid.Companion.from("alice@example.org"), full);
		assertEquals(BareJid.Companion.from("alice@example.org/desk").hashCode(), full.hashCode());
	}

	@Test
	public void fromGivesNullForNoJid() {
		assertNull(BareJid.Companion.from(null));
		assertNull(BareJid.Companion.from("  "));
	}
}
