/*
 * Mutable holder for one account's message-waiting data, passed in to updateMWIFromPush and handed
 * to observers through onAccountVMNumberChanged. Setters store values as given, and fields stay 0,
 * null or false until a setter runs.
 */
package com.lanvino.common.controller.accounts_old;

public class VoiceMail {
	
	/**
	 * These fields are package-private, so code in this package can read or write them directly
	 * without going through the setters.
	 */
	int		_accountId;
	String	_nickname;
	boolean	_isNumericValue;
	String	_mwiWaitingMsg;
	/**
	 * Counts are stored unchecked; no setter rejects negative values.
	 */
	int		_newMessageCount;
	int		_savedMessageCount;
	
	public void setAccountID(int id) {
		_accountId = id;
	}
	
	public int getAccountID() {
		return _accountId;
	}
	
	public void setAccountNickname(String nickname) {
		_nickname = nickname;
	}
	
	public String getAccountNickname() {
		return _nickname;
	}
	
	public void setIsNumericValue(boolean val) {
		_isNumericValue = val;
	}
	
	public boolean isNumericValue() {
		return _isNumericValue;
	}
	
	public void setMwiWaitingMsg(String voicemailNumber) {
		_mwiWaitingMsg = voicemailNumber;
	}
	
	public String getMwiWaitingMsg() {
		return _mwiWaitingMsg;
	}
	
	public void setNewMessageCount(int newVm) {
		_newMessageCount = newVm;
	}
	
	public int getNewMessageCount() {
		return _newMessageCount;
	}
	
	public void setSavedMessageCount(int oldVm) {
		_savedMessageCount = oldVm;
	}
	
	public int getSavedMessageCount() {
		return _savedMessageCount;
	}
}
