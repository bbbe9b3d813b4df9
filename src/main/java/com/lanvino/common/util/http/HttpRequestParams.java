package com.lanvino.common.util.http;

/**
 * The credentials to answer an HTTP authentication request with.
 */
public class HttpRequestParams {

	private final String mUserName;
	private final String mPassword;

	public HttpRequestParams(String userName, String password) {
		mUserName = userName;
		mPassword = password;
	}

	public String getUserName() {
		return mUserName;
	}

	public String getPassword() {
		return mPassword;
	}
}
