/*
 * Runs the client side of a bridge conference, from the connect request to teardown.
 * startCollaboration and startHost both go through enter(), which first leaves any current
 * conference, then connects the collab account through the Rx wrapper. On success, subscribe()
 * asks to enter, and its success stores the details, calls the bridge and runs the deferred
 * action. A PIN failure keeps the conference so that sendPinAuthentication can subscribe again on
 * the same account. SDK callbacks are posted to the main handler and dropped unless they come from
 * the current SDK account, and endConference is the single teardown that every leave, kick and
 * failure path goes through.
 */
package com.lanvino.common.controller.collaboration;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseArray;

import com.lanvino.common.R;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.collaboration.rx.api.ConferenceEntityManager;
import com.lanvino.common.controller.collaboration.rx.api.ReactiveCollabApi;
import com.lanvino.common.controller.collaboration.rx.entities.LinkInfo;
import com.lanvino.common.controller.collaboration.rx.exceptions.CollabAccountException;
import com.lanvino.common.controller.collaboration.rx.impl.ConferenceEntityManagerImpl;
import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager;
import com.lanvino.common.controller.collaboration.rx.impl.ReactiveCollabApiImpl;
import com.lanvino.common.controller.collaboration.utils.CollabXmppChatInfo;
import com.lanvino.common.controller.collaboration.utils.ScreenShareConfig;
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference;
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventType;
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom;
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.Log;
import com.counterpath.sdk.SipAccountApi;
import com.counterpath.sdk.SipPhone;
import com.counterpath.sdk.SipVccsAccount;
import com.counterpath.sdk.SipVccsAccountApi;
import com.counterpath.sdk.handler.SipVccsAccountHandler;
import com.counterpath.sdk.pb.VccsConference;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

/**
 * Enters one conference at a time on the conference bridge: connects the collab account, enters
 * the conference (the user's own, which the user hosts, or one from a link), joins its audio with
 * a call to the bridge, and leaves when asked or when that call ends. The bridge's events reach
 * the observers on the main thread; all state is kept on it.
 */
public class CollaborationController extends RCtrlBase<ICollaborationObserver, ICollaborationActions>
		implements ICollaborationActions, SipVccsAccountHandler, IPhoneCtrlObserver {

	private static final String TAG = "CollaborationController";

	/**
	 * SDK callbacks are re-posted through this handler, so every field below is read and written
	 * on the main looper only and needs no locking.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Holds the pending connect and subscribe streams. endConference clears it, which disposes
	 * them, so a late reply for a conference already left never reaches the observers.
	 */
	private final CompositeDisposable mDisposables = new CompositeDisposable();
	/**
	 * Handed out by getVoiceActivityChangeList and emptied by endConference.
	 */
	private final SparseArray<VccsConference.OnVoiceActivityChanged> mVoiceActivity = new SparseArray<>();

	private ISettingsCtrlActions mSettings;
	private IPhoneCtrlEvents mPhone;
	private SipVccsAccountApi mVccsApi;
	private ConferenceEntityManager mEntityManager;
	private ReactiveCollabApi mRx;

	/**
	 * Non-null from enter() until endConference(). Its details stay null until a subscription
	 * succeeds, and details() and account() use that to tell an entered conference from one still
	 * being entered.
	 */
	private SimpleVccsConference mConference;
	/**
	 * Set when the collab account connects and kept current by onAccountStatusChanged.
	 * sendPinAuthentication needs it, because a PIN retry reuses the connected account.
	 */
	private boolean mConnected;
	/**
	 * True from enter() until the subscription answers, and again while a PIN retry is pending.
	 */
	private boolean mConnecting;
	/**
	 * The phone's call to the bridge address, found in callBridge. onPhoneStateChanged watches it
	 * to leave the conference once the call is gone.
	 */
	private CallData mConferenceCall;
	/**
	 * Changed only by setChime and not reset by endConference, so the choice carries over from one
	 * conference to the next.
	 */
	private boolean mChime = true;
	/** Run once the conference is entered. */
	private Runnable mOnEntered;
	/** The chat rooms and chats that the next invitation is sent to. */
	private final List<Object> mInviteTargets = new ArrayList<>();

	public CollaborationController(@NonNull Context context) {
		super(context);
	}

	/**
	 * onStackManagerInitialized hands mSettings to the entity manager, so it relies on this method
	 * having fetched the settings first. The phone observer is what lets onPhoneStateChanged end
	 * the conference when its call drops.
	 */
	@Override
	public void onStartCtrl(IController controller) {
		super.onStartCtrl(controller);
		mSettings = controller.getSettingsCtrl().getEvents();
		mPhone = controller.getPhoneCtrl().getEvents();
		controller.getPhoneCtrl().getObservable().attachWeakObserver(this);
	}

	/**
	 * Until this runs, mRx is null, so isCollabAvailable returns false and no conference can be
	 * entered. This controller is passed to the Rx wrapper together with the VCCS API.
	 */
	@Override
	public void onStackManagerInitialized(@NonNull SipStackManager manager) {
		super.onStackManagerInitialized(manager);
		SipPhone phone = manager.getSipPhone();
		mVccsApi = SipVccsAccountApi.get(phone);
		mEntityManager = new ConferenceEntityManagerImpl(getContext(), mSettings, getController().getAccountsCtrl().getEvents(),
				SipAccountApi.get(phone), phone);
		mRx = new ReactiveCollabApiImpl(mVccsApi, this);
	}

	@Override
	public void onDestroyCtrl() {
		// Leaving first ends the bridge call and drops the subscription while the phone controller
		// can still be reached.
		leaveConference();
		getController().getPhoneCtrl().getObservable().detachObserver(this);
		super.onDestroyCtrl();
	}

	@Override
	public ICollaborationActions getEvents() {
		return this;
	}

	// ------------------------------------------------------------------------
	// ENTERING AND LEAVING
	// ------------------------------------------------------------------------

	@Override
	public boolean isCollabAvailable() {
		// The mRx check keeps every entry point off until the SIP stack exists, even when both
		// settings are on.
		return mSettings.getBool(ESetting.FeatureCollaboration) && mSettings.getBool(ESetting.CollaborationEnabled) && mRx != null;
	}

	/**
	 * Enters the conference of the link, or with a null link hosts the user's own conference.
	 *
	 * @return false when conferences are off or the link cannot be read
	 */
	@Override
	public boolean startCollaboration(Uri uri) {
		if (!isCollabAvailable()) {
			return false;
		}
		LinkInfo link = null;
		if (uri != null) {
			// A link the SDK cannot crack, or any link before the stack is up (parseLink returns
			// null then), makes this method return false.
			SipVccsAccountApi.CrackVCCSURLResult parts = parseLink(uri.toString());
			if (parts == null) {
				return false;
			}
			// A link without a port gives 0 here, so the default URL port is used. A server S with
			// group G then yields a socket address of wss, S, that port and the path G.
			int port = parts.getPortNumber() > 0 ? parts.getPortNumber() : ConferenceEntityManagerImpl.DEFAULT_URL_PORT;
			String webSocketUrl = "wss://" + parts.getServerName() + ":" + port + "/" + parts.getGroupName();
			link = new LinkInfo(parts.getGroupName(), webSocketUrl, uri.toString(), parts.getServerName(), port, parts.getSubscriptionCode());
		}
		// With link still null, the entity manager builds the user's own conference. The method
		// returns true before anything is connected; later failures reach the observers only.
		enter(mEntityManager.createConference(link), null);
		return true;
	}

	@Override
	public void startHostFromChatRoom(ChatRoom currentChat) {
		// The invite is only fetched once the own conference is entered, so the chat room gets the
		// invite text rather than an error.
		startHost(() -> fetchConferenceInviteFromChatRoom(currentChat));
	}

	@Override
	public void startHostFromChat(ImConversationData imData) {
		startHost(() -> fetchConferenceInviteFromChat(imData));
	}

	/** Hosts the own conference, then sends its invitation where the action says. */
	private void startHost(Runnable sendInvite) {
		// Unlike startCollaboration, this path has no return value, so the refusal is reported
		// through the observers.
		if (!isCollabAvailable()) {
			notifyObserver(o -> o.onCollabError(R.string.tCollab_Error_InvalidAccount));
			return;
		}
		// Already hosting: if the subscription has not answered yet, the new action is chained
		// after any earlier one. So hosting from chat A and then chat B before entry sends the
		// invite to both, in that order.
		if (mConference != null && mConference.isHost()) {
			if (details() == null) {
				Runnable earlier = mOnEntered;
				mOnEntered = earlier == null ? sendInvite : () -> { earlier.run(); sendInvite.run(); };
			} else {
				sendInvite.run();
			}
			return;
		}
		// Any conference joined through a link is left inside enter() before the own one is
		// created.
		enter(mEntityManager.createConference(null), sendInvite);
	}

	private void enter(SimpleVccsConference conference, @Nullable Runnable onEntered) {
		// This must come before the fields are set, because leaveConference ends through
		// endConference, which nulls mConference and mOnEntered. Observers therefore see
		// onCollabEnded for the old conference before onConferenceChanged for the new one.
		leaveConference();
		mConference = conference;
		mOnEntered = onEntered;
		mConnecting = true;
		notifyObserver(o -> o.onConferenceChanged(conference));
		mDisposables.add(mRx.connect(mEntityManager.createCollabAccount(conference))
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(() -> {
					mConnected = true;
					// The first attempt sends an empty PIN. withPin false lets a pin-required
					// reply be told apart from a wrong PIN.
					subscribe("", false);
				}, e -> {
					Log.w(TAG, "collab account refused: " + e.getMessage());
					endConference();
					notifyObserver(ICollaborationObserver::OnCollabConnectionFailed);
				}));
	}

	/** Asks the bridge to enter the conference, with a PIN when one was asked for. */
	private void subscribe(String pin, boolean withPin) {
		// The conference is captured here and compared again on success, so a reply for a
		// conference that was since replaced or left is ignored.
		SimpleVccsConference conference = mConference;
		Account primary = mEntityManager.findPrimaryAccount();
		// Devices with a smallest width of 600dp or more join as tablets. For example, 720 gives
		// the tablet type and 360 the mobile type.
		int participantType = getContext().getResources().getConfiguration().smallestScreenWidthDp >= 600
				? PARTICIPANT_TYPE_BRIA_TABLET : PARTICIPANT_TYPE_BRIA_MOBILE;
		// -1 is sent as the account id when there is no primary account.
		mDisposables.add(mRx.subscribe(mEntityManager.createSubscriptionRequest(primary == null ? -1 : primary.getId(), null,
				conference.getSubscriptionCode(), pin, participantType))
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(details -> {
					if (conference != mConference) {
						return;
					}
					mConnecting = false;
					if (withPin) {
						notifyObserver(o -> o.onPinSubscriptionSuccess(String.valueOf(details.getConferenceId())));
					}
					// The details are stored before callBridge, because link() and the moderation
					// calls reached from the deferred action read them through details().
					onConferenceUpdated(details);
					notifyObserver(ICollaborationObserver::onSelfJoinedConference);
					callBridge(details);
					// The field is cleared before the action runs, so the action runs only once,
					// and a startHost call made from it finds details present and sends directly.
					if (mOnEntered != null) {
						Runnable action = mOnEntered;
						mOnEntered = null;
						action.run();
					}
				}, e -> {
					boolean locked = e instanceof CollabAccountException && ((CollabAccountException) e).getLocked();
					String reason = e.getMessage() == null ? "" : e.getMessage();
					// First attempt and the bridge wants a PIN: the account stays connected and
					// mConference stays set, so sendPinAuthentication can try again.
					if (!withPin && e instanceof CollabAccountException && ((CollabAccountException) e).getPinRequired()) {
						// The conference stays monitored until the PIN is sent.
						mConnecting = false;
						notifyObserver(ICollaborationObserver::onPinRequired);
						sendCoordinatedEvent(CoordinatedEventType.COLLAB_PIN_REQUIRED, null); // the main screen asks for it
						return;
					}
					if (withPin) {
						// The conference stays monitored, so the PIN can be tried again.
						mConnecting = false;
						notifyObserver(o -> o.onPinSubscriptionFailed(reason));
						sendCoordinatedEvent(CoordinatedEventType.COLLAB_PIN_REQUIRED, null);
						return;
					}
					// Any other failure, or a first attempt without a PIN request, drops the whole
					// conference. A locked conference gets its own observer event.
					endConference();
					if (locked) {
						notifyObserver(ICollaborationObserver::onConferenceLockedSubscribeFailed);
					} else {
						notifyObserver(o -> o.OnCollabSubscribeFail(reason));
					}
				}));
	}

	/** Joins the conference's audio with a call to the bridge, which carries the conference's link. */
	private void callBridge(VccsConference.ConferenceDetails details) {
		String bridge = details.getBridgeAddress();
		// If the call cannot be placed, the conference stays entered without audio and only the
		// error is reported.
		if (!mPhone.call(bridge, null, details.getTitle(), CallData.ECallType.Generic)) {
			notifyObserver(o -> o.onCollabCallError(mPhone.getLastError()));
			return;
		}
		// Matches calls whose remote user, with or without domain, equals the bridge address. If
		// several match, the last one in the list wins. With no match, mConferenceCall stays null
		// and the call end will not trigger leaving.
		for (CallData call : mPhone.getCallListCopy()) {
			if (bridge.equals(call.getRemoteUserWithDomain()) || bridge.equals(call.getRemoteUser())) {
				mConferenceCall = call;
			}
		}
		if (mConferenceCall != null) {
			mConferenceCall.setCollab(link(mConference, details), mConference.isHost());
		}
	}

	/** The link the conference was entered by; for the own conference, its code under the bridge's address. */
	private static String link(SimpleVccsConference conference, VccsConference.ConferenceDetails details) {
		// A conference entered from a link returns that link unchanged. For the own conference,
		// the socket URL is switched to https and the conference code is added as a path segment:
		// socket URL wss of S, P and G with code C gives https of S, P and G/C.
		if (!conference.getOriginalURL().isEmpty()) {
			return conference.getOriginalURL();
		}
		return Uri.parse(conference.getWebSocketURL()).buildUpon().scheme("https").appendPath(details.getConferenceCode()).build().toString();
	}

	@Override
	public void sendPinAuthentication(String auth) {
		// Ignored when no conference is kept or the account has dropped. mConnecting is set here
		// because subscribe() leaves it alone until the reply.
		if (mConference != null && mConnected) {
			mConnecting = true;
			subscribe(auth, true);
		}
	}

	@Override
	public boolean leaveConference() {
		if (mConference == null) {
			return false;
		}
		// Unsubscribing is only possible once the conference was entered (details present) and an
		// SDK account exists. Otherwise teardown alone is enough.
		VccsConference.ConferenceDetails details = mConference.getDetails();
		SipVccsAccount account = mRx.getSdkAccount();
		if (details != null && account != null) {
			account.unsubscribe(details.getConferenceId());
		}
		// The call is taken before endConference nulls the field. Ending it afterwards means that,
		// if the phone reports the end, onPhoneStateChanged finds no conference call and does not
		// leave a second time.
		CallData call = mConferenceCall;
		endConference();
		if (call != null) {
			call.getConversation().end();
		}
		return true;
	}

	/** Forgets the conference and drops the collab account, then tells the observers. */
	private void endConference() {
		// Pending connect or subscribe replies are disposed before the account is disconnected, so
		// none of their handlers can run against the cleared state.
		mDisposables.clear();
		mRx.disconnect();
		mConference = null;
		mConferenceCall = null;
		mConnected = false;
		mConnecting = false;
		mOnEntered = null;
		// Queued invite targets belong to this conference and must not receive the next
		// conference's invite.
		mInviteTargets.clear();
		mVoiceActivity.clear();
		// Emptying the shared participant store makes the next conference's first participant list
		// arrive as a whole new list.
		ParticipantManager.INSTANCE.clear();
		notifyObserver(ICollaborationObserver::onCollabEnded);
	}

	// ------------------------------------------------------------------------
	// THE BRIDGE'S EVENTS (on the SDK's thread, moved to the main thread)
	// ------------------------------------------------------------------------

	@Override
	public void onAccountStatusChanged(SipVccsAccount account, boolean connected, String reason) {
		mMainHandler.post(() -> {
			// Events from an account other than the current SDK account, and repeats of the
			// current state, are dropped. Observers receive true when the connection is lost.
			if (account != mRx.getSdkAccount() || mConnected == connected) {
				return;
			}
			mConnected = connected;
			if (mConference != null) {
				notifyObserver(o -> o.onVccsConnectionChanged(!connected));
			}
		});
	}

	@Override
	public void onSubscribeResult(SipVccsAccount account, VccsConference.ConferenceDetails details, String error, boolean locked, boolean pinRequired) {
		// Answered through the Rx API.
	}

	@Override
	public void onConferenceUpdated(SipVccsAccount account, VccsConference.ConferenceDetails details) {
		mMainHandler.post(() -> {
			if (mConference != null && account == mRx.getSdkAccount()) {
				onConferenceUpdated(details);
			}
		});
	}

	/** Takes the bridge's new state and tells the observers what changed. */
	private void onConferenceUpdated(VccsConference.ConferenceDetails details) {
		// Needs mConference set; both callers make sure of it. On the first update, old is null,
		// so no recording, lock or presenter change is reported, and a non-empty screen share URL
		// counts as a start.
		SimpleVccsConference conference = mConference;
		VccsConference.ConferenceDetails old = conference.getDetails();
		conference.setDetails(details);
		if (old != null) {
			if (old.getRecording() != details.getRecording()) {
				notifyObserver(o -> o.onNetworkRecordingChanged(details.getRecording()));
			}
			// Only the change to locked is reported; unlocking raises no event of its own.
			if (!old.getLocked() && details.getLocked()) {
				notifyObserver(ICollaborationObserver::onConferenceIsLocked);
			}
			if (old.getScreenSharePresenter() != details.getScreenSharePresenter()) {
				notifyObserver(ICollaborationObserver::onPresenterInfoChanged);
			}
		}
		String url = details.getScreenShareUrl();
		String oldUrl = old == null ? "" : old.getScreenShareUrl();
		// From empty to a URL is a start, from a URL to empty is a stop, and one URL replaced by
		// another is an update.
		if (!url.equals(oldUrl)) {
			if (url.isEmpty()) {
				notifyObserver(ICollaborationObserver::onScreenshareStopped);
			} else if (oldUrl.isEmpty()) {
				notifyObserver(o -> o.onScreenshareStarted(url));
			} else {
				notifyObserver(ICollaborationObserver::onScreenshareUpdate);
			}
		}
		notifyObserver(o -> o.onConferenceChanged(conference));
	}

	@Override
	public void onParticipantListUpdated(SipVccsAccount account, int conferenceId, int selfParticipantNumber,
										 List<VccsConference.ParticipantStatus> participants) {
		mMainHandler.post(() -> {
			if (mConference == null || account != mRx.getSdkAccount()) {
				return;
			}
			// Both values are read before the update so they can be compared with the state after
			// it. An empty store means this is the conference's first list, which is sent whole.
			boolean first = ParticipantManager.INSTANCE.getParticipants().isEmpty();
			boolean wasMuted = isNetworkMuted();
			kotlin.Triple<List<VccsConference.ParticipantStatus>, List<VccsConference.ParticipantStatus>, List<VccsConference.ParticipantStatus>> changes =
					ParticipantManager.INSTANCE.update(selfParticipantNumber, participants);
			if (first) {
				notifyObserver(o -> o.onNewParticipantList(participants));
			} else {
				notifyObserver(o -> o.onParticipantListChanged(changes.getFirst(), changes.getSecond(), changes.getThird()));
			}
			if (wasMuted != isNetworkMuted()) {
				notifyObserver(ICollaborationObserver::onSelfNetworkMuteChanged);
			}
		});
	}

	@Override
	public void onConferenceInvite(SipVccsAccount account, VccsConference.OnQueryConferenceInvite invite) {
		mMainHandler.post(() -> {
			// The targets are copied and cleared first, so each queued chat gets this one invite
			// text once. Targets added later wait for the next invite. The observers are told even
			// when nothing was queued.
			List<Object> targets = new ArrayList<>(mInviteTargets);
			mInviteTargets.clear();
			for (Object target : targets) {
				if (target instanceof ChatRoom) {
					getController().getImCtrl().getEvents().getChatApi().sendMessage((ChatRoom) target, invite.getText());
				} else if (target instanceof ImConversationData) {
					getController().getImCtrl().getEvents().getChatApi().sendMessage((ImConversationData) target, invite.getText());
				}
			}
			notifyObserver(o -> o.onConferenceInviteFetched(invite));
		});
	}

	@Override
	public void onUnsubscribed(SipVccsAccount account, int conferenceId, boolean kicked) {
		mMainHandler.post(() -> {
			// Only kicks are handled. After leaveConference the unsubscribe echo finds mConference
			// null and is ignored as well.
			if (!kicked || mConference == null || account != mRx.getSdkAccount()) {
				return;
			}
			// Observers hear of the kick before endConference reports onCollabEnded, and the
			// activity is closed last.
			notifyObserver(ICollaborationObserver::onSelfKicked);
			CallData call = mConferenceCall;
			endConference();
			if (call != null) {
				call.getConversation().end();
			}
			notifyObserver(ICollaborationObserver::onCollabKillActivity);
		});
	}

	// ------------------------------------------------------------------------
	// THE CONFERENCE CALL
	// ------------------------------------------------------------------------

	/** The conference is left once its call has ended. */
	@Override
	public void onPhoneStateChanged(IPhoneCtrlEvents.EPhoneState currentState) {
		// The conference is left once the bridge call no longer appears, by call id, in the
		// phone's call list.
		CallData call = mConferenceCall;
		if (call == null) {
			return;
		}
		for (CallData c : mPhone.getCallListCopy()) {
			if (c.getCallId() == call.getCallId()) {
				return;
			}
		}
		// The field is cleared first, so leaveConference does not try to end a call that is
		// already gone.
		mConferenceCall = null;
		leaveConference();
	}

	@Override
	public void onNoAudioFix(CallData callData, INetworkObserver.ENetworkType currentNetwork) {
	}

	@Override
	public void onFallbackCallToNative(String callId) {
	}

	@Nullable
	@Override
	public CallData getConferenceCall() {
		return mConferenceCall;
	}

	@Override
	public boolean hasConferenceCall() {
		return mConferenceCall != null;
	}

	@Override
	public boolean isConferenceCall(@NonNull CallData call) {
		return isConferenceCall(call.getCallId());
	}

	@Override
	public boolean isConferenceCall(int sessionId) {
		CallData call = mConferenceCall;
		return call != null && call.getCallId() == sessionId;
	}

	// ------------------------------------------------------------------------
	// STATE
	// ------------------------------------------------------------------------

	@Nullable
	@Override
	public SipVccsAccountApi.CrackVCCSURLResult parseLink(@Nullable String link) {
		// Returns null for an empty link and before the SIP stack is initialized.
		return TextUtils.isEmpty(link) || mVccsApi == null ? null : mVccsApi.crackVCCSURL(link);
	}

	/** True when the link leads to the conference entered (same group and code). */
	@Override
	public boolean equalsVccsLink(String conferenceLink) {
		VccsConference.ConferenceDetails details = details();
		SipVccsAccountApi.CrackVCCSURLResult parts = parseLink(conferenceLink);
		// False while still entering, because the code to compare with only arrives with the
		// details.
		return details != null && parts != null && parts.getGroupName().equals(mConference.getGroupName())
				&& parts.getSubscriptionCode().equals(details.getConferenceCode());
	}

	@Override
	public boolean hasVccsConnection() {
		return mConnected;
	}

	@Override
	public boolean isCollabStatusConnecting() {
		return mConnecting;
	}

	@Nullable
	@Override
	public SimpleVccsConference getMonitoredConference() {
		return mConference;
	}

	/** Entered: the bridge has sent the conference's state. */
	@Override
	public boolean isConferenceLive() {
		return details() != null;
	}

	@Nullable
	private VccsConference.ConferenceDetails details() {
		SimpleVccsConference conference = mConference;
		return conference == null ? null : conference.getDetails();
	}

	@Nullable
	private SipVccsAccount account() {
		// Null until the conference is entered. This makes every moderation call below do nothing
		// before the details arrive and guarantees their details() call is non-null.
		return details() == null ? null : mRx.getSdkAccount();
	}

	@Override
	public void fetchConferenceInvite() {
		SipVccsAccount account = account();
		if (account != null) {
			account.queryConferenceInvite(details().getConferenceId());
		}
	}

	@Override
	public void fetchConferenceInviteFromChatRoom(@NonNull ChatRoom currentChat) {
		// The target waits in the queue until an invite arrives. If no conference is entered,
		// nothing is fetched, and the target stays queued until the next invite or until
		// endConference.
		mInviteTargets.add(currentChat);
		fetchConferenceInvite();
	}

	@Override
	public void fetchConferenceInviteFromChat(ImConversationData imData) {
		mInviteTargets.add(imData);
		fetchConferenceInvite();
	}

	/** The bridge gives no chat room with its conferences, so there is none to join. */
	@Nullable
	@Override
	public CollabXmppChatInfo getConferenceChatInfo() {
		return null;
	}

	@NonNull
	@Override
	public ReactiveCollabApi rx() {
		return mRx;
	}

	@Override
	public SparseArray<VccsConference.OnVoiceActivityChanged> getVoiceActivityChangeList() {
		return mVoiceActivity;
	}

	// ------------------------------------------------------------------------
	// MODERATION (the bridge ignores what the user may not do)
	// ------------------------------------------------------------------------

	@Override
	public void networkMute(boolean mute) {
		// Uses the own participant number from the last participant list, so muting does nothing
		// before the first list arrives.
		VccsConference.ParticipantStatus self = ParticipantManager.INSTANCE.getSelf();
		if (self != null) {
			muteParticipant(mute, self.getParticipantNumber());
		}
	}

	@Override
	public void muteParticipant(boolean mute, int participantId) {
		SipVccsAccount account = account();
		if (account != null) {
			account.muteParticipant(details().getConferenceId(), participantId, mute);
		}
	}

	@Override
	public void kickParticipant(int participantId) {
		SipVccsAccount account = account();
		if (account != null) {
			account.kickParticipant(details().getConferenceId(), participantId);
		}
	}

	@Override
	public void setMuteAllParticipant(boolean mute) {
		SipVccsAccount account = account();
		if (account != null) {
			account.muteAllParticipants(details().getConferenceId(), mute);
		}
	}

	/** True when there are participants besides the moderators and all of them are muted. */
	@Override
	public boolean isMuteAllParticipants() {
		// For example, a moderator who is not muted with A and B both muted gives true. A list
		// with only moderators gives false, and any unmuted non-moderator gives false.
		boolean any = false;
		for (VccsConference.ParticipantStatus p : ParticipantManager.INSTANCE.getParticipants()) {
			if (!p.getModerator()) {
				if (!p.getMuted()) {
					return false;
				}
				any = true;
			}
		}
		return any;
	}

	@Override
	public boolean isNetworkMuted() {
		VccsConference.ParticipantStatus self = ParticipantManager.INSTANCE.getSelf();
		return self != null && self.getMuted();
	}

	/** The conference is recorded at the bridge. */
	@Override
	public void setRecordingCall(boolean recording) {
		setNetworkRecording(recording);
	}

	@Override
	public void setNetworkRecording(boolean recording) {
		SipVccsAccount account = account();
		if (account != null) {
			account.setRecording(details().getConferenceId(), recording);
		}
	}

	@Override
	public boolean getNetworkRecordingStatus() {
		VccsConference.ConferenceDetails details = details();
		return details != null && details.getRecording();
	}

	@Override
	public void setVideoFloor(int participantId) {
		SipVccsAccount account = account();
		if (account != null) {
			account.setVideoFloor(details().getConferenceId(), participantId);
		}
	}

	@Override
	public boolean hasAssignedVideoFloor() {
		VccsConference.ConferenceDetails details = details();
		// A negative floor participant means no floor is assigned.
		return details != null && details.getVideoFloorParticipant() >= 0;
	}

	@Override
	public void setVideoLayout(VccsConference.VideoLayout videoLayout) {
		SipVccsAccount account = account();
		if (account != null) {
			// The bridge takes the layout as its enum number.
			account.setVideoLayout(details().getConferenceId(), videoLayout.getNumber());
		}
	}

	/** K_ERROR while no conference is entered. */
	@Override
	public int getVideoLayout() {
		VccsConference.ConferenceDetails details = details();
		// K_ERROR is returned before entry, instead of a layout number.
		return details == null ? K_ERROR : details.getVideoLayout();
	}

	/** The chime is this device's sound for participants coming and going. */
	@Override
	public boolean isChimeActive() {
		return mChime;
	}

	@Override
	public void setChime(boolean enableChime) {
		mChime = enableChime;
	}

	@Override
	public boolean isLockBridgeMute() {
		VccsConference.ConferenceDetails details = details();
		return details != null && details.getMuteLocked();
	}

	@Override
	public void setLockBridgeMute(boolean mute) {
		SipVccsAccount account = account();
		if (account != null) {
			account.setMuteLocked(details().getConferenceId(), mute);
		}
	}

	@Override
	public boolean isConferenceLocked() {
		VccsConference.ConferenceDetails details = details();
		return details != null && details.getLocked();
	}

	@Override
	public void setLockConference(boolean set) {
		SipVccsAccount account = account();
		if (account != null) {
			account.setLocked(details().getConferenceId(), set);
		}
	}

	// ------------------------------------------------------------------------
	// SCREEN SHARE
	// ------------------------------------------------------------------------

	/** -1 stops the sharing. */
	@Override
	public void setScreenSharePresenter(int participantId) {
		SipVccsAccount account = account();
		if (account != null) {
			account.setScreenSharePresenter(details().getConferenceId(), participantId);
		}
	}

	@Nullable
	@Override
	public String getScreenshareUrl() {
		VccsConference.ConferenceDetails details = details();
		// An empty URL is turned into null, so isScreenshareActive and GetScreenShareConfig treat
		// it as no sharing.
		return details == null || details.getScreenShareUrl().isEmpty() ? null : details.getScreenShareUrl();
	}

	@Override
	public boolean isScreenshareActive() {
		return getScreenshareUrl() != null;
	}

	@Nullable
	@Override
	public ScreenShareConfig GetScreenShareConfig() {
		String url = getScreenshareUrl();
		// details() is non-null here, because a non-null url could only come from it.
		return url == null ? null : new ScreenShareConfig(url, details().getScreenSharePresenter());
	}

	/** With the in-app viewer turned off, a shared screen can still be opened at its address. */
	@Override
	public boolean isAlternativeScreenshareAvailable() {
		return isScreenshareActive() && !mSettings.getBool(ESetting.ScreenshareEnabled);
	}
}
