package com.lanvino.common.sdkwrapper;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.counterpath.sdk.SipConversation;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.util.SipAddressUtils;

/**
 * One call of the SIP stack: its conversation, the remote party, the account it belongs to, its
 * state and the times it started, was answered and ended (ms since the epoch, 0 when it did not
 * happen). The call id is the conversation's handle.
 */
public class CallData {

	/** How the call was asked for. */
	public enum ECallType {
		Generic
	}

	private final SipConversation mConversation;
	private final int mDirection;
	private final ECallType mCallType;
	private final String mAccountNickname;
	private final int mAccountId;
	private final String mRemoteUser;
	private final String mRemoteUserNoDialPlanApplied;
	private final String mRemoteDomain;
	private final String mContactDisplayName;
	private final boolean mVideo;
	private final long mCallStartTimestamp = System.currentTimeMillis();

	private volatile ECallStates mCallState;
	private volatile long mCallAnswerTimestamp;
	private volatile long mCallDisconnectTimestamp;
	private volatile int mStatusCode;
	private volatile boolean mCallCancelled;
	private volatile boolean mTransferring;
	private volatile String mRemoteSipDisplayName = "";
	private volatile String mForwardTo;
	private volatile boolean mVoiceMail;
	private volatile String mCollabUrl;
	private volatile boolean mHostedCollab;

	/**
	 * @param direction 0 for a call placed here, 1 for a call received
	 * @param remoteUser the user part called, after the account's dial plan
	 * @param remoteUserNoDialPlanApplied the number as it was asked for
	 */
	public CallData(@NonNull SipConversation conversation, int direction, @NonNull ECallType callType, @NonNull String accountNickname, int accountId,
					@NonNull String remoteUser, @NonNull String remoteUserNoDialPlanApplied, @NonNull String remoteDomain,
					@Nullable String contactDisplayName, boolean video) {
		mConversation = conversation;
		mDirection = direction;
		mCallType = callType;
		mAccountNickname = accountNickname;
		mAccountId = accountId;
		mRemoteUser = remoteUser;
		mRemoteUserNoDialPlanApplied = remoteUserNoDialPlanApplied;
		mRemoteDomain = remoteDomain;
		mContactDisplayName = contactDisplayName;
		mVideo = video;
		mCallState = direction == 0 ? ECallStates.STATE_OUTGOING : ECallStates.STATE_INCOMING;
	}

	@NonNull
	public SipConversation getConversation() {
		return mConversation;
	}

	public int getCallId() {
		return mConversation.handle();
	}

	public int getDirection() {
		return mDirection;
	}

	@NonNull
	public ECallType getCallType() {
		return mCallType;
	}

	public String getAccountNickname() {
		return mAccountNickname;
	}

	public int getAccountId() {
		return mAccountId;
	}

	public String getRemoteUser() {
		return mRemoteUser;
	}

	public String getRemoteUserNoDialPlanApplied() {
		return mRemoteUserNoDialPlanApplied;
	}

	public String getRemoteDomain() {
		return mRemoteDomain;
	}

	/** "user@domain". */
	public String getRemoteUserWithDomain() {
		return SipAddressUtils.getAddress(mRemoteUser, mRemoteDomain);
	}

	/** "sip:user@domain". */
	public String getRemoteUri() {
		return SipAddressUtils.getAddress(mRemoteUser, mRemoteDomain, true);
	}

	/** The name the caller gave for the party (a contact's name), or null. */
	public String getContactDisplayName() {
		return mContactDisplayName;
	}

	/** The name the far end gave in SIP, "" when none. */
	public String getRemoteSipDisplayName() {
		return mRemoteSipDisplayName;
	}

	public void setRemoteSipDisplayName(@NonNull String name) {
		mRemoteSipDisplayName = name;
	}

	/** A call to its account's voicemail number. */
	public boolean isVoiceMail() {
		return mVoiceMail;
	}

	public void setVoiceMail(boolean voiceMail) {
		mVoiceMail = voiceMail;
	}

	public boolean isVideo() {
		return mVideo;
	}

	public ECallStates getCallState() {
		return mCallState;
	}

	/** Moves the call on; connecting stamps the answer time, disconnecting the end time. */
	public void setCallState(@NonNull ECallStates state) {
		if (state == ECallStates.STATE_CONNECTED && mCallAnswerTimestamp == 0) {
			mCallAnswerTimestamp = System.currentTimeMillis();
		} else if (state == ECallStates.STATE_DISCONNECTED && mCallDisconnectTimestamp == 0) {
			mCallDisconnectTimestamp = System.currentTimeMillis();
		}
		mCallState = state;
	}

	public long getCallStartTimestamp() {
		return mCallStartTimestamp;
	}

	public long getCallAnswerTimestamp() {
		return mCallAnswerTimestamp;
	}

	public long getCallDisconnectTimestamp() {
		return mCallDisconnectTimestamp;
	}

	/** The SIP status that ended the call, 0 while it lasts. */
	public int getStatusCode() {
		return mStatusCode;
	}

	public void setStatusCode(int statusCode) {
		mStatusCode = statusCode;
	}

	/** Hung up here before the far end answered. */
	public boolean getCallCancelled() {
		return mCallCancelled;
	}

	public void setCallCancelled(boolean cancelled) {
		mCallCancelled = cancelled;
	}

	/** Received calls only: sent on elsewhere instead of being answered here. */
	public boolean getCallRedirected() {
		return false;
	}

	/** Received calls only: the caller asked not to be logged as a missed call. */
	public boolean isSuppressMissedCall() {
		return false;
	}

	/** A call into a conference hosted by this user. */
	public boolean isHostedCollab() {
		return mHostedCollab;
	}

	/** The conference link of a conference call, or null. */
	@Nullable
	public String getCollabUrl() {
		return mCollabUrl;
	}

	/** Makes this the call into the conference of the link, hosted by this user or not. */
	public void setCollab(@NonNull String collabUrl, boolean hosted) {
		mCollabUrl = collabUrl;
		mHostedCollab = hosted;
	}

	/** Where the call was sent on to (transferred), or null. */
	@Nullable
	public String getForwardTo() {
		return mForwardTo;
	}

	public void setForwardTo(@NonNull String forwardTo) {
		mForwardTo = forwardTo;
	}

	public boolean isTransferring() {
		return mTransferring;
	}

	public void setTransferring(boolean transferring) {
		mTransferring = transferring;
	}

	/** Only a connected call that is not being transferred already can be sent on. */
	public boolean isTransferPossible() {
		return mCallState == ECallStates.STATE_CONNECTED && !mTransferring;
	}

	@Override
	public String toString() {
		return "CallData{" + getCallId() + ", " + mCallState + ", " + getRemoteUri() + ", " + mAccountNickname + "}";
	}
}
