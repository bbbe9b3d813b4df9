/*
 * Bridges the SIP SDK's instant-message callbacks to the app's IM store. Incoming messages are
 * classified as IM (type 2) or SMS (type 3) from the global and per-account settings, accepted,
 * given a conversation through putConversation and stored. sendMessage stores each outgoing part
 * with status 1 and records its SDK message in mOutgoingMessages, so the later success or failure
 * callback can find the stored row by external id and set status 2 or 3. Composing events fill
 * mIsTyping, which isTyping reads, while setComposingMessage sends the local user's own composing
 * state.
 */
package com.lanvino.common.controller.im.sip;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.im.BuddyKeyUtils;
import com.lanvino.common.controller.im.ChatApi;
import com.lanvino.common.controller.im.IImData;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData;
import com.lanvino.common.controller.im.util.ImHelper;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SipAddressUtils;
import com.lanvino.common.util.genband.FriendUtils;
import com.lanvino.common.util.im.Participant;
import com.lanvino.common.util.im.SdkStringCutter;
import com.counterpath.sdk.SipAccount;
import com.counterpath.sdk.SipInstantMessage;
import com.counterpath.sdk.SipInstantMessageApi;
import com.counterpath.sdk.handler.SipInstantMessageHandler;
import com.counterpath.sdk.pb.Im;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SipChatApi implements SipInstantMessageHandler {

	private static final String TAG = "SipChatApi";
	/**
	 * Composing state value from the SDK that counts as actively typing; any other state counts as
	 * stopped.
	 */
	private static final int SIP_COMPOSING_ACTIVE = 2;
	
	private ChatApi mChatApi;
	/**
	 * Pending outgoing SDK messages mapped to the external id stored with them; filled in
	 * sendMessage and emptied entry by entry in the success and failure callbacks, which log an
	 * error for any message not found here.
	 */
	private Map<SipInstantMessage, String> mOutgoingMessages = new HashMap<>();
	private final ISettingsCtrlActions mSettingsCtrl;
	private HashMap< String, String> mSipCache = new HashMap<>();
	/**
	 * Last composing state per conversation id, written only by onIsComposingMessageEvent; entries
	 * stay until overwritten.
	 */
	private HashMap<Long, Boolean> mIsTyping = new HashMap<>();
	
	public SipChatApi(ChatApi chatApi)
	{
		mSettingsCtrl = Controllers.get().settings;
		mChatApi = chatApi;
	}
	
	@Nullable
	private SipStackManager getStackManager() {
		return mChatApi.getStackManager();
	}

	private boolean isImPresenceEnabled(Account account) {
		// Both the app-wide setting and the account flag must be on; either one off disables the
		// feature, and isSmsEnabled below follows the same rule.
		return mSettingsCtrl.getBool(ESetting.ImPresence) && account.getBool(EAccountSetting.IsIMPresence);
	}
	
	private boolean isSmsEnabled(Account account) {
		return mSettingsCtrl.getBool(ESetting.Sms) && account.getBool(EAccountSetting.IsSMS);
	}
	
	@Override
	public void onIsComposingMessageFailureEvent(SipInstantMessage instantMessage, Im.ImEvents.IsComposingMessageFailureEvent isComposingMessageFailureEvent) {
	}

	@Override
	public void onIsComposingMessageSuccessEvent(SipInstantMessage instantMessage, Im.ImEvents.IsComposingMessageSuccessEvent isComposingMessageSuccessEvent) {
	}

	@Override
	public void onIncomingInstantMessageEvent(SipInstantMessage instantMessage, Im.ImEvents.IncomingInstantMessageEvent incomingInstantMessageEvent) {
		Log.i(TAG, "onIncomingInstantMessageEvent " + incomingInstantMessageEvent.getMessageType());
		
		// Maps the SDK account back to the app account; events for accounts the app does not know
		// are logged and dropped without accepting the message.
		Account account = Controllers.get().accounts.getAccount(AccountsFilter.FROM_SDK_SIP_ACCOUNT(instantMessage.getApi().getAccount()));
		if (account == null) {
			Log.e(TAG, "onIncomingInstantMessageEvent error, account is null!");
			return;
		}
		
		boolean showConversation = false;
		// 2 is an IM conversation, 3 an SMS conversation
		int type = 2;
		
		String number = SipAddressUtils.unSipify(incomingInstantMessageEvent.getFrom().getAddress());
		String remoteKey;
		
		String displayName = incomingInstantMessageEvent.getFrom().getDisplayName();
		
		// The remote key is normalised differently depending on this feature setting; the same key
		// later builds the buddy key and the stored remote address.
		if (mSettingsCtrl.getBool(ESetting.FeatureGenband)) {
			remoteKey = FriendUtils.replaceIpWithDomain(number, account);
		} else {
			remoteKey = ImpsUtils.removePortFromDomain(ImpsUtils.removeExtraStrFromAddress(number));
		}
		
		String externalId = ImpsUtils.getSipMsgUniqueId(instantMessage);
		
		// Only plain text and HTML are handled; any other MIME type leaves showConversation false,
		// so the message is neither accepted nor stored.
		boolean isTextMessage = incomingInstantMessageEvent.getMimeType().equals("text/plain") || incomingInstantMessageEvent.getMimeType().equals("text/html");
		
		if (isTextMessage) {				
			// With neither IM/presence nor SMS enabled nothing is shown; when only one is enabled
			// the type is fixed by the branches below, only SMS giving 3 and only IM giving 2,
			// whatever the event's message type.
			showConversation = isImPresenceEnabled(account) || isSmsEnabled(account);
	
			// Both enabled: the event's message type decides, e.g. SMS or MMS gives 3, IM gives 2,
			// and any other value keeps the default 2.
			if (showConversation && isSmsEnabled(account) && isImPresenceEnabled(account)) {
				String messageType = incomingInstantMessageEvent.getMessageType();
				
				if (TextUtils.equals(messageType, "SMS") || TextUtils.equals(messageType, "MMS"))
				{
					type = 3;
				}
				else if (TextUtils.equals(messageType, "IM"))
				{
					type = 2;
				}
				else {
					String ownKey = ImpsUtils.getUserAtDomainForAccount(account);
					String buddyKey = BuddyKeyUtils.getNewBuddyKey(EAccountType.Sip, ownKey, remoteKey);
					Controllers.get().buddy.getBuddyByNewKey(buddyKey);
				}
			}
			else if (isSmsEnabled(account) && !isImPresenceEnabled(account))
			{
				type = 3;
			}
			else if (!isSmsEnabled(account) && isImPresenceEnabled(account))
			{
				type = 2;
			}
		}
		
		
		if (showConversation) {
			// putConversation runs before the lookup below so that a conversation for this buddy
			// key and type can be found and its id used.
			instantMessage.acceptIncoming();
			putConversation(instantMessage.getApi().getAccount(), remoteKey, displayName, type);
			
			String ownKey = ImpsUtils.getUserAtDomainForAccount(account);
			String buddyKey = BuddyKeyUtils.getNewBuddyKey(EAccountType.Sip, ownKey, remoteKey);
			ImConversationData conversation = getImData().getConversationByRemoteKeyAndType(buddyKey, type);
			
			String message = ImHelper.INSTANCE.processIncomingMessage(incomingInstantMessageEvent.getContent(), incomingInstantMessageEvent.getMimeType());
						
			Date now = new Date();
			
			InstantMessageData data = new InstantMessageData.InstantMessageDataBuilder()
				.setConversationId(conversation != null ? conversation.getId() : -1L)
				.setRemoteAddress(remoteKey)
				.setStatus(10)
				.setMessage(message)
				.setExternalId(externalId)
				.setTime(now.getTime())
				.setModTime(now.getTime())
				.createInstantMessageData();
				
			// The duplicate check compares only against the last added message; on a match nothing
			// is stored.
			if (ImHelper.INSTANCE.isDuplicate(data, getImData().getLastAddedMessage())) {
				Log.d(TAG, "Skipping duplicate message");
				return;
			}
				
			// An id of -1 means no conversation was found, so the overload that also takes the
			// buddy key is used instead.
			if (data.getConversationId() == -1l) {
				getImData().addMessage(data, buddyKey);
			} else {
				getImData().addMessage(data);
			}
		}
	}

	@Override
	public void onOutgoingInstantMessageSuccessEvent(SipInstantMessage instantMessage, Im.ImEvents.OutgoingInstantMessageSuccessEvent successEvent) {
		Log.i(TAG, "onOutgoingInstantMessageSuccessEvent" + successEvent.getSignalingResponseText());
		
		if (mOutgoingMessages.containsKey(instantMessage)) {
			String externalId = mOutgoingMessages.get(instantMessage);
			
			InstantMessageData message = getImData().getMessageByExternalId(externalId);
			
			if (message != null) {
				// Delivered: status moves from 1, set when the message was sent, to 2.
				message.setStatus(2);
				getImData().updateMessage(message);
			}
			
			// Removed whether or not the stored row was found, so each SDK message is resolved
			// once.
			mOutgoingMessages.remove(instantMessage);
			
		} else {
			Log.e(TAG, "outgoing message is not in outgoing messages! ");
		}
	}
	
	@Override
	public void onOutgoingInstantMessageFailureEvent(SipInstantMessage instantMessage, Im.ImEvents.OutgoingInstantMessageFailureEvent failureEvent) {
		Log.i(TAG, "onOutgoingInstantMessageFailureEvent code: " + failureEvent.getSignalingStatusCode() +
															" text: " + failureEvent.getSignalingResponseText());
	
		if (mOutgoingMessages.containsKey(instantMessage)) {
			String externalId = mOutgoingMessages.get(instantMessage);

			InstantMessageData message = getImData().getMessageByExternalId(externalId);
			
			if (message != null) {
				// Listeners are told first, with the SIP status code, response text and
				// conversation id; the code is then saved on the message along with status 3.
				mChatApi.fireOnMessageDeliveryFailed(failureEvent.getSignalingStatusCode(), failureEvent.getSignalingResponseText(), message.getConversationId());
				
				message.setStatus(3);
				message.setError(failureEvent.getSignalingStatusCode());
				getImData().updateMessage(message);
			}
			
			mOutgoingMessages.remove(instantMessage);
			
		} else {
			Log.e(TAG, "outgoing message is not in outgoing messages! " + failureEvent.getSignalingResponseText());
		}
	}
	
	@Override
	public void onIsComposingMessageEvent(SipInstantMessage instantMessage, Im.ImEvents.IsComposingMessageEvent event) {

		Account account = Controllers.get().accounts.getAccount(AccountsFilter.FROM_SDK_SIP_ACCOUNT(instantMessage.getApi().getAccount()));
		
		if (account == null) {
			return;
		}
		
		String ownKey = ImpsUtils.getUserAtDomainForAccount(account);

		// Composing events are only tracked when IM/presence is enabled for this account.
		if (!isImPresenceEnabled(account)) {
			return;
		}
		
		String from = ImpsUtils.cleanupUri(event.getFrom().getAddress());
			
		String key = BuddyKeyUtils.getNewBuddyKey(EAccountType.Sip, ownKey, from);

		// Only IM conversations (type 2) receive typing state; an event with no matching
		// conversation is ignored.
		ImConversationData conversation = getImData().getConversationByRemoteKeyAndType(key, 2);
		
		if (conversation != null) {
			// The cache and the IM store receive the same boolean, true only when the state equals
			// SIP_COMPOSING_ACTIVE.
			mIsTyping.put(conversation.getId(), event.getIsComposingMessageState() == SIP_COMPOSING_ACTIVE);
			getImData().onComposing(conversation.getId(), event.getIsComposingMessageState() == SIP_COMPOSING_ACTIVE);
		}
	}
	
	/**
	 * Creates a conversation of the given type with the remote party unless one already exists.
	 * 
	 * @param sipAccount - The local SIP account.
	 * @param remoteKey - The remote party's address.
	 * @param displayName - Display name used when no buddy is known for the remote party.
	 * @param type - The type of conversation we are going to create.
	 */
	private void putConversation(SipAccount sipAccount, String remoteKey, String displayName, int type) {
		
		Log.d(TAG, "Type: " + type);
		
		if (displayName == null) displayName = "";
		
		// The account id is username@domain with the domain passed through removePortFromDomain;
		// together with the remote key it forms the buddy key.
		String accountId = sipAccount.getSettings().getUsername() + "@" + ImpsUtils.removePortFromDomain(sipAccount.getSettings().getDomain());
		String buddyKey = BuddyKeyUtils.getNewBuddyKey(EAccountType.Sip, accountId, remoteKey);
		
		ImConversationData conversation = getImData().getConversationByRemoteKeyAndType(buddyKey, type);
		
		// A known buddy's display name wins over the one passed in; an existing conversation is
		// left unchanged.
		Buddy buddy = Controllers.get().buddy.getBuddyByNewKey(buddyKey);
		
		if (conversation == null) {
		
			Log.d(TAG, "Creating conversation. Type: " + type);
			
			ImConversationData conversationData = new ImConversationData.ImConversationDataBuilder()
				.setAccountId(accountId)
				.setDisplayName(buddy != null ? buddy.getDisplayName() : displayName)
				.setModTime(new Date().getTime())
				.setType(type)
				.setParticipants(buddyKey)
				.setRemoteKey(buddyKey) 
				.createImConversationData();
			
			getImData().addConversation(conversationData);
			
		}
	}
	
	public void sendMessage(Participant participant, @Nullable Account account, SipAccount sipAccount, String message, int type) {
		// Looked up before putConversation, so for a new conversation this stays null and every
		// part below is stored with id -1 and the participant key.
		ImConversationData conversation = getImData().getConversationByRemoteKeyAndType(participant.getKey(), type);
		
		if (sipAccount == null) {
			Log.e(TAG, "Unexpected case - SipAccount is null");
			return;
		}
		
		if (conversation == null) {
			putConversation(sipAccount, BuddyKeyUtils.getImAdressFromNewBuddyKey(participant.getKey()), "", type);
		}
		
		SipInstantMessageApi sipInstantMessageApi = SipInstantMessageApi.get(sipAccount);
		
		if (sipInstantMessageApi == null) {
			Log.e(TAG, "Unexpected case - Instant message API is null");
			return;
		}
		
		String[] messageParts = new String[]{message};
		
		boolean messageSplit = false;
		
		// Splitting applies only to SMS (type 3) with an account whose SplitSMS flag is on;
		// otherwise the whole text goes as one part.
		if (type == 3 && account != null) {
			messageSplit = account.getBool(EAccountSetting.SplitSMS);
		}
		
		if (messageSplit) {
			// Each part is sent and stored on its own, e.g. a text cut into three parts gives
			// three SDK sends, three mOutgoingMessages entries and three stored rows.
			messageParts = SdkStringCutter.INSTANCE.splitWithMaxSize(message, 160).toArray(new String[]{});
		}

		if (messageParts.length == 0) {
			Log.e(TAG, "Unexpected case - nothing to send.");
			return;
		}
		
		for (String part : messageParts) {
			String messageType = type == 3 ? "SMS" : "IM";
		
			// Sends to the sipified address taken from the participant's buddy key, with message
			// type SMS for type 3 and IM otherwise.
			SipInstantMessage sipInstantMessage = sipInstantMessageApi.sendMessage(SipAddressUtils.sipify(BuddyKeyUtils.getImAdressFromNewBuddyKey(participant.getKey())), part, 
					1, messageType);
			
			String remoteKey = BuddyKeyUtils.getImAdressFromNewBuddyKey(participant.getKey());
			// A bare user part gets the account domain appended as set on the account, e.g. 1001
			// becomes 1001@ followed by that domain.
			if (!remoteKey.contains("@")) {
				remoteKey += "@" + sipAccount.getSettings().getDomain();
			} 
			
			String externalId = ImpsUtils.getSipMsgUniqueId(sipInstantMessage);
			
			Date now = new Date();
			
			InstantMessageData messageInstance = new InstantMessageData.InstantMessageDataBuilder()
				.setMessage(part)
				.setConversationId(conversation != null ? conversation.getId() : -1L)
				.setStatus(1)
				.setTime(now.getTime())
				.setModTime(now.getTime())
				.setRemoteAddress(remoteKey)
				.setExternalId(externalId)
				.createInstantMessageData();
					
			// Recorded before storing so the success or failure callback can map this SDK message
			// back to the row by its external id.
			mOutgoingMessages.put(sipInstantMessage, externalId);
			
			if (messageInstance.getConversationId() == -1l) {
				getImData().addMessage(messageInstance, participant.getKey());
			} else {
				getImData().addMessage(messageInstance);
			}
		}
		
		Log.d(TAG, "Message sent.");
	}
	
	public void startNewConversation(String remoteAddress, SipAccount sipAccount, int conversationType) {
		putConversation(sipAccount, remoteAddress, "", conversationType);
	}

	public void setComposingMessage(long conversationId, boolean isComposing) {
		ImConversationData conversationData = getImData().getConversationById(conversationId);
		
		// The conversation's account id is split into user and domain to find the matching SIP
		// account; any lookup below returning null ends the call without sending.
		String ownUserName = ImpsUtils.removeDomainFromAddress(conversationData.getAccountId());
		String ownDomainName = ImpsUtils.getDomainFromAddress(conversationData.getAccountId());
		
		Account account = Controllers.get().accounts.getAccount(AccountsFilter.USER_AND_DOMAIN(ownUserName, ownDomainName, EAccountType.Sip));
		
		if (account == null) return;
		
		SipAccount sipAccount = account.getSdkSipAccount();
		
		if (sipAccount == null) return;
		
		SipInstantMessageApi imApi = SipInstantMessageApi.get(sipAccount);
		String remoteAddress = BuddyKeyUtils.getImAdressFromNewBuddyKey(conversationData.getParticipants());
		
		if (remoteAddress == null) return;
		
		remoteAddress = SipAddressUtils.sipify(remoteAddress);
		
		// Passes 15 for both timing arguments while composing and 0 when not.
		imApi.sendComposingMessage(remoteAddress, 1, isComposing ? 15 : 0, isComposing ? 15 : 0);
	}
	
	public void destroy() {
		// Only mSipCache is cleared; pending outgoing messages and typing state are kept.
		mSipCache.clear();
	}	
	
	public boolean isTyping(long conversationId) {
		// Conversations that have had no composing event yet report false.
		if (mIsTyping.containsKey(conversationId)) {
			return mIsTyping.get(conversationId);
		}
		
		return false;
	}
	
	private IImData getImData() {
		return Controllers.get().im.getImData();
	}
		
}
