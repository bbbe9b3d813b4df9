/*
 * Carries one answered provisioning request to the IProvisioningXmlProcessor implementations. The
 * caller fixes the credentials, the parsed answer, the settings and the account templates provider
 * when it builds the object, and each processor reads them back through the getters. So all
 * processors of one answer write into the same settings and templates.
 */
package com.lanvino.common.controller.provisioning.core;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.acctemplates.AccountTemplatesProvider;

import org.w3c.dom.Document;

/**
 * One answered request to the provisioning server, as the XML processors read it: the
 * credentials it was made with, the answer, and where the processors write.
 */
public class ProvisioningRequest {

	/**
	 * Login is the only request type this enum defines.
	 */
	public enum ERequestType {
		Login
	}

	public enum ERequestState {
		FinishedSuccess
	}

	private final String mUsername;
	private final String mPassword;
	private final Document mResponseDoc;
	private final ISettings<ESetting> mSettings;
	private final AccountTemplatesProvider mAccountTemplatesProvider;

	/**
	 * No argument is checked, so null values are held and returned as given.
	 */
	public ProvisioningRequest(String username, String password, Document responseDoc, ISettings<ESetting> settings,
	                           AccountTemplatesProvider accountTemplatesProvider) {
		mUsername = username;
		mPassword = password;
		mResponseDoc = responseDoc;
		mSettings = settings;
		mAccountTemplatesProvider = accountTemplatesProvider;
	}

	public String getUsername() {
		return mUsername;
	}

	public String getPassword() {
		return mPassword;
	}

	public Document getResponseDoc() {
		return mResponseDoc;
	}

	public ISettings<ESetting> getSettings() {
		return mSettings;
	}

	public AccountTemplatesProvider getAccountTemplatesProvider() {
		return mAccountTemplatesProvider;
	}
}
