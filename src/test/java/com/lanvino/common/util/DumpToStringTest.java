/*
 * Checks the text DumpToStringLambda writes: each field on a new line indented two spaces per
 * level, its name padded to twelve characters before ": ", list elements one per line with null as
 * "(null)". The top-level dumpToString, by contrast, yields an empty string.
 */
package com.lanvino.common.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

/** How SDK messages are written into the log by dumpToString. */
public class DumpToStringTest {

	static class Leaf {
		String name = "leaf";
	}

	static class Holder {
		Object items = Arrays.asList(1, null);
	}

	static class Loop {
		Loop next = this;
	}

	private static String dump(Object obj) {
		StringBuilder sb = new StringBuilder();
		new DumpToStringLambda(sb).invoke(obj, 0);
		return sb.toString();
	}

	@Test
	public void fieldsAreListedByNameAndListsElementByElement() {
		assertEquals("\nname        : leaf\n", dump(new Leaf()));
		assertEquals("\nitems       : 1\n(null)\n", dump(new Holder()));
	}

	@Test
	public void cyclesStopBelowLevelSeven() {
		StringBuilder expected = new StringBuilder();
		// Levels 0 to 7 give eight lines, indented 0 to 14 spaces; at the next level the
		// self-reference writes "level too deep" instead.
		for (int level = 0; level <= 7; level++) {
			expected.append('\n');
			for (int i = 0; i < level * 2; i++) {
				expected.append(' ');
			}
			expected.append("next        : ");
		}
		expected.append("level too deep\n");
		assertEquals(expected.toString(), dump(new Loop()));
	}

	@Test
	public void releaseBuildsDumpNothing() {
		assertEquals("", DebugHelpersKt.dumpToString(new Leaf()));
	}
}
