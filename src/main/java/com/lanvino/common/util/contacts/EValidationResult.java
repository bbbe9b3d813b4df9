package com.lanvino.common.util.contacts;

/**
 * The outcome of checking a contact before it is saved.
 */
public enum EValidationResult {
	OK,
	UnknownError,
	NoName,
	NoExtension,
	NoPhoneNumber,
	NoNickname,
	NoSoftphoneDomain,
	SoftphoneNotValid,
	ExistingNickName
}
