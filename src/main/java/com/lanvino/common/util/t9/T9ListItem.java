package com.lanvino.common.util.t9;

/**
 * A contact's number found by the dialer's quick (T9) search.
 */
public class T9ListItem {

	private final String mName;
	private final String mNumber;

	public T9ListItem(String name, String number) {
		mName = name;
		mNumber = number;
	}

	public String getName() {
		return mName;
	}

	public String getNumber() {
		return mNumber;
	}
}
