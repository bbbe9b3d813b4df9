package com.lanvino.common.util;

/**
 * An error to show to the user: a code and the text that describes it.
 */
public class BriaError {

	private final int mCode;
	private final String mDescription;

	public BriaError(int code, String description) {
		mCode = code;
		mDescription = description;
	}

	public int getCode() {
		return mCode;
	}

	public String getDescription() {
		return mDescription;
	}

	@Override
	public String toString() {
		return mDescription + " (" + mCode + ")";
	}
}
