/*
 * Presenter behind the conversation list screen, with IM, SMS and chat room tabs. It keeps a
 * ConversationListDataProvider in step with the data by calling updateConversations, which
 * refilters the provider, whenever IM data, buddies, contacts, settings or chat rooms report a
 * change. It turns list actions into presenter events with Bundles for the view: open, delete,
 * leave, save as contact or buddy, add to an existing contact, join rooms. Listeners and
 * subscriptions are set up in the constructor and onCreate and released in onDestroy. The provider
 * exists only after onCreate, so most methods assume onCreate has run.
 */
package com.lanvino.voip.ui.main.im;

import android.Manifest;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlObserver;
import com.lanvino.common.controller.contacts.buddy.SipBuddy;
import com.lanvino.common.controller.contacts.buddy.XmppBuddy;
import com.lanvino.common.controller.contacts.local.data.PhoneNumber;
import com.lanvino.common.controller.im.BuddyKeyUtils;
import com.lanvino.common.controller.im.IImDataObserver;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.roomdb.LocalRoomInfo;
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom;
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState;
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData;
import com.lanvino.common.controller.presence.ISelfPresenceUpdateObserver;
import com.lanvino.common.controller.presence.OwnPresence;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider.DataProviderListener;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.uireusable.datatypes.ConversationListItemData;
import com.lanvino.common.uireusable.datatypes.ExtendedConversationData;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.GlobalConstants.EContactsFilterType;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.im.Participant;
import com.lanvino.common.util.im.Participant.EParticipantType;
import com.lanvino.common.util.im.ParticipantsSet;
import com.lanvino.voip.BriaSipGraph;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.im.ConversationListDataProvider.FilterType;
import com.lanvino.voip.ui.main.im.ImStatusChangePresenter.EditabilityDecider;
import com.counterpath.sdk.XmppAccount;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import static com.lanvino.common.controller.settings.ESetting.ImPresence;
import static com.lanvino.common.controller.settings.ESetting.MsgDelErrorDisplayTime;
import static com.lanvino.common.controller.settings.ESetting.Sms;

/**
 * Extends AbstractPresenter, which supplies mControllers, mObservables, mLazy, firePresenterEvent
 * and offloadLightWork used throughout.
 */
public class ConversationListPresenter extends AbstractPresenter {

	public static final String KEY_ACTION = "ACTION";
	public static final String KEY_SHOW_SESSION_TYPE = "SESSION_TYPE";

	public static final String KEY_SELECT_ACTIVE_CONVERSATION = "SELECT_ACTIVE_CONVERSATION";
	public static final String KEY_DESELECT_ALL_CONVERSATIONS = "DESELECT_ALL_CONVERSATIONS";

	private static final String TAG = "ConversationListPresenter";

	/**
	 * Upper bound in milliseconds for the value getMessageDelFailedErrorTime returns.
	 */
	private static final int MAX_ERROR_DISPLAY_TIME = 10000;

	/**
	 * Event types this presenter sends through firePresenterEvent, some with a Bundle, String or
	 * number attached.
	 */
	public enum Events implements IPresenterEventTypeEnum {
		OPEN_PRESENCE_CHANGE_SCR,
		SHOW_BUDDY_SELECTOR,
		PRESENCE_UPDATE,
		TAB_UPDATE,
		REMOTE_PRESENCE_UPDATE,
		SHOW_ERROR, MESSAGE_RECEIVED, GO_TO_SESSION_DETAILS, FILTER_TYPE_CHANGED, SESSIONS_UPDATED, SHOW_XMPP_BUDDY_DISPLAY,
		SHOW_CONTACT_DISPLAY, SESSIONS_LOADING, SHOW_CONTACT_SELECTOR, GO_TO_CONTACT_EDIT_SCREEN, GO_TO_CHAT_ROOM_SCREEN,
		GO_TO_ADD_XMPP_BUDDY_SCREEN, SHOW_TOAST, UPDATE_FAB, SHOW_SMS_PICKER, SHOW_CONTACT_PICKER
	}

  /**
   * Two-step flow for adding a conversation's address to an existing phone contact.
   * conversationSelectedAndPopupItemClicked must run first to store the item. If contactSelected
   * runs with no stored item, getFirstParticipantBy returns null and handleAddToExisting does
   * nothing.
   */
  public class AddContactDataToExistingContactSaga {
    private ConversationListItemData mConversationListItem;

    /**
     * An out-of-range position is ignored, so no item is stored and no picker is requested.
     * Otherwise the item is stored and the contact picker is requested behind both contacts
     * permissions.
     */
    public void conversationSelectedAndPopupItemClicked(int dataProviderPosition) {
      if (dataProviderPosition < 0 || dataProviderPosition >= mDataProvider.getItemsCount()){
        return;
      }
      mConversationListItem = mDataProvider.getItemAt(dataProviderPosition);
      HashSet<String> permissions = new HashSet<>();
      permissions.add(Manifest.permission.READ_CONTACTS);
      permissions.add(Manifest.permission.WRITE_CONTACTS);
      mLazy.getPermissionHelper().executeDependingOnMultiplePermissions(permissions,() -> {
        firePresenterEvent(Events.SHOW_CONTACT_PICKER);
        return Unit.INSTANCE;
      }, null, 133, ConversationListPresenter.this.getString(R.string.tPermissionContacts));
    }

    /**
     * Only the first picked contact id is used; a null or empty pick leaves the stored item in
     * place.
     */
    public void contactSelected(ArrayList<String> pickedContacts) {
      if (pickedContacts == null || pickedContacts.isEmpty()){
        return;
      }
      handleAddToExisting(pickedContacts.get(0) ,mConversationListItem);
    }
  }

  /**
   * Created once in the constructor and handed out by addContactDataToExistingContactSaga, so its
   * stored item persists between the two steps.
   */
  private AddContactDataToExistingContactSaga mAddContactDataToExistingContactSaga;

  /**
   * Cached SMS account. It is set by getSMSAccount when exactly one active SMS account exists, or
   * by finishAccountSelection. Nothing here clears it.
   */
  private Account mSMSAccount;

	private ConversationListDataProvider mDataProvider;
	/**
	 * The settings observer is attached for these two settings only, which decide whether the IM
	 * and SMS tabs show.
	 */
	private final Set<ESetting> mObservedSettings = EnumSet.of(ImPresence, Sms);

  /**
   * Paging position passed to getAllImConversationsByModTime. It only grows in
   * updateLastVisibleItem and is reset to 0 when the settings owner changes.
   */
  private int mCurrentOffset = 0;
  /**
   * Last text given to searchForRooms, returned by getActiveSearchString; empty until a search
   * runs.
   */
  private String mActiveSearchString = "";


  private IImDataObserver mImDataObserver;
	private IBuddyCtrlObserver mBuddyCtrlObserver;
	private ISelfPresenceUpdateObserver mSelfPresenceUpdateObserver;
	private ISettingsObserver mSettingsObserver;
	private ISettingsOwnerObserver mSettingsOwnerObserver;
	private DataProviderListener mFilterableDataProviderDataProviderListener;

	private Disposable mContactsObserverDisposable;

  /**
   * Holds the subscriptions made by joinSelectedRooms; each call adds two, and all are disposed in
   * onDestroy.
   */
  CompositeDisposable disposables = new CompositeDisposable();

  private IAccounts getAccounts(){
		return BriaGraph.INSTANCE.getAccounts();
	}

	private EditabilityDecider getImStatusChangePresenterEditabilityDecider(){
		return BriaSipGraph.INSTANCE.getImStatusChangePresenterEditabilityDecider();
	}

  /**
   * Subscription made in the constructor that refreshes the list after chat room changes; disposed
   * in onDestroy.
   */
  Disposable chatRoomChanged;

	public ConversationListPresenter() {
    // Room added, updated, deleted and messages-read events are each mapped to true and merged
    // into one stream. debounce keeps only the last event after 500 ms of quiet, so a burst of ten
    // room updates causes one refilter. Without a scheduler argument, RxJava's debounce emits on
    // its computation scheduler, so updateConversations runs off the main thread here.
    chatRoomChanged = Controllers.get().im.getImData().getChatRoomRepo()
        .getOnRoomAddedObservable().map(list -> true)
        .mergeWith(
            Controllers.get().im.getImData().getChatRoomRepo()
                .getOnRoomUpdatedObservable().map(list -> true))
        .mergeWith(
            Controllers.get().im.getImData().getChatRoomRepo()
                .getOnRoomDeletedObservable().map(list -> true))
        .mergeWith(Controllers.get().im.getImData().getChatRoomRepo()
            .getOnMessagesReadObservable().map(list -> true))
        .debounce(500, TimeUnit.MILLISECONDS)
        .subscribe(aBoolean -> ConversationListPresenter.this.updateConversations(),
            throwable -> Log.e(TAG, "Error: " + throwable.getMessage()));

		// Most IM data changes refilter the list. A new message only fires MESSAGE_RECEIVED, and
		// the counter, owner, bulk-add, fetch, composing and bulk-update callbacks do nothing.
		mImDataObserver = new IImDataObserver() {
			@Override
			public void onConversationAdded(ImConversationData con) {
				updateConversations();
			}

			@Override
			public void onMessageAdded(Long conversationId, InstantMessageData data) {
				firePresenterEvent(Events.MESSAGE_RECEIVED);
			}

			@Override
			public void onBulkMessagesAdded(HashMap<Long, InstantMessageData> listToAdd) {
				updateConversations();
			}

			@Override
			public void onConversationRemoved(ImConversationData data) {
				updateConversations();
			}

			@Override
			public void onMessageRemoved(InstantMessageData data) {
				updateConversations();
			}

			@Override
			public void onMessageUpdated(InstantMessageData msgData) {
				updateConversations();
			}

			@Override
			public void onConversationUpdated(Long conversationId) {
				updateConversations();
			}

			@Override
			public void onCounterUpdated() {}

	    @Override
	    public void onOwnerIsChanged() {}

			@Override
			public void onBulkConversationsAdded(HashMap<Long, ImConversationData> listToAdd) {
			}

			@Override
			public void onBulkMessagesRemoved(List<InstantMessageData> list) {
				updateConversations();
			}

			@Override
			public void onMessagesMarkedRead(Integer smsConversationID) {
        updateConversations();
			}

			@Override
			public void onMessagesRead(List<InstantMessageData> inMsgList) {
        updateConversations();
			}

			@Override
			public void onConversationMarkedRead(ImConversationData conv) {
				updateConversations();
			}

			@Override
			public void onMessagesFetched() {
			}

			@Override
			public void onComposingEvent(Long conversationId, boolean composing) {

			}

			@Override
			public void onMessagesUpdated(List<InstantMessageData> list) {
			}
		};
		// Buddy list changes always refilter, but a presence change refilters only when needed.
		mBuddyCtrlObserver = new IBuddyCtrlObserver() {

			@Override
			public void onBuddyListUpdated() {
				updateConversations();
			}

			@Override
			public void onBuddyPresenceChanged(Buddy buddy) {
				// Skips the refilter when the buddy has no conversation or the IM tab is not
				// shown, since only IM rows show buddy presence.
				if (Controllers.get().im.getImData().getConversationByParticipants(buddy.getUniqueIdentifier()) == null ||
						getCurrentFilterType() != FilterType.IM) {
					return;
				}
				updateConversations();
			}
		};

		mSelfPresenceUpdateObserver = new ISelfPresenceUpdateObserver() {
			@Override
			public void onPresenceUpdate(OwnPresence oldPresence, OwnPresence newPresence) {
				firePresenterEvent(Events.PRESENCE_UPDATE);
			}
		};

		// Reacts only when ImPresence or Sms is among the changed settings. It moves away from a
		// tab whose setting was turned off and then always fires TAB_UPDATE.
		mSettingsObserver = new ISettingsObserver() {
			@Override public void onSettingsChanged(Set<ESetting> changedSettings) {
				if (changedSettings.contains(ImPresence) || changedSettings.contains(Sms))
				{
					// IM and chat room tabs both depend on ImPresence, so either falls back to
					// SMS. SMS falls back to IM when Sms is disabled.
					if ((isSessionTypeIM() || isSessionTypeChatRoom()) && !mControllers.settings.getBool(ImPresence)){
						setCurrentFilterType(FilterType.SMS);
					} else if (isSessionTypeSMS() && !mControllers.settings.getBool(Sms)){
						setCurrentFilterType(FilterType.IM);
					}
					firePresenterEvent(Events.TAB_UPDATE);
				}
			}

		};

		mSettingsOwnerObserver = new ISettingsOwnerObserver() {
			@Override
			public void onOwnerChanged() {
        // A new settings owner restarts paging, so the next updateLastVisibleItem call fetches
        // from whatever position it reports.
        mCurrentOffset = 0;
        Log.d(TAG, "mCurrentOffset: " + mCurrentOffset);
      }
		};

		// Passes the provider's loading and loaded states to the view; the empty flag is not
		// forwarded.
		mFilterableDataProviderDataProviderListener = new DataProviderListener() {

			@Override public void onDataLoading() {
				firePresenterEvent(Events.SESSIONS_LOADING);
			}

			@Override public void onDataLoaded(boolean empty) {
				Log.d(TAG, "onDataLoaded: ");
				firePresenterEvent(Events.SESSIONS_UPDATED);
			}
		};

		mAddContactDataToExistingContactSaga = new AddContactDataToExistingContactSaga();
	}

	@MainThread
	@Override
	public void onCreate() {
		super.onCreate();

		// The provider is created here rather than in the constructor, so updateConversations
		// checks it for null.
		mDataProvider = new ConversationListDataProvider(mControllers.im.getImData(), getContext(), BriaGraph.INSTANCE.getSettings());
		// Opens on the SMS tab when IM presence is disabled; otherwise the provider's own default
		// applies.
		if(!mControllers.settings.getBool(ImPresence)){
			mDataProvider.setFilterType(FilterType.SMS);
		}
		// The listener lives in a field, so it stays reachable as long as the presenter.
		mDataProvider.attachWeakListener(mFilterableDataProviderDataProviderListener);

		if (mControllers.im.getImData() != null) {
			mControllers.im.getImData().attachObserver(mImDataObserver);
		}
		mObservables.buddy.attachWeakObserver(mBuddyCtrlObserver);
		mControllers.presence.getSelfPresenceUpdateObservable().attachWeakObserver(mSelfPresenceUpdateObserver);
		mControllers.settings.attachObserver(mSettingsObserver, mObservedSettings);
		mControllers.settings.attachOwnerObserver(mSettingsOwnerObserver);

    // throttleFirst lets the first contact change in each one-second window through and drops the
    // rest in that window. The handler posts to the main looper before touching the provider.
    mContactsObserverDisposable = BriaGraph.INSTANCE.getContactsApi().getObservable()
        .subscribeOn(Schedulers.io())
        .throttleFirst(1, TimeUnit.SECONDS, Schedulers.io())
        .observeOn(Schedulers.io())
        .subscribe(uri -> ConversationListPresenter.this.onContactListChanged(),
            throwable -> Log.e(TAG, "Error: " + throwable.getMessage()));
	}

	@MainThread
	@Override
	public void onDestroy() {
		if (mControllers.im.getImData() != null) {
			mControllers.im.getImData().detachObserver(mImDataObserver);
		}
		mObservables.buddy.detachObserver(mBuddyCtrlObserver);
		mControllers.presence.getSelfPresenceUpdateObservable().detachObserver(mSelfPresenceUpdateObserver);
		mControllers.settings.detachOwnerObserver(mSettingsOwnerObserver);
		mControllers.settings.detachObserver(mSettingsObserver);

    dispose(mContactsObserverDisposable);
    dispose(chatRoomChanged);
    disposables.dispose();

		super.onDestroy();
	}

	/**
	 * Returns false if any id carries the NO_ACCOUNT_ID account marker, or names an XMPP buddy
	 * whose account is missing or not Registered. Non-XMPP and unknown buddies pass, and an empty
	 * list gives true.
	 */
	boolean isBuddyListValid(Iterable<String> buddyIds) {
		for (String id : buddyIds) {
			if (BuddyKeyUtils.getAccountFromNewBuddyKey(id).equals("NO_ACCOUNT_ID"))
				return false;

			Buddy buddy = mControllers.buddy.getBuddyByNewKey(id);
			if (buddy instanceof XmppBuddy) {
				Account account = mControllers.accounts.getAccount(((XmppBuddy) buddy).getKey().getAccountIdentifier());
				if (account != null && account.getState() == ERegistrationState.Registered) {
					continue;
				} else {
					return false;
				}
			}
		}
		return true;
	}

	FilterType getCurrentFilterType() {
		return mDataProvider.getFilterType();
	}

	void setCurrentFilterType(FilterType mode) {
		mDataProvider.setFilterType(mode);
	}

	/**
	 * Counts accounts matching the ACTIVE_SMS filter.
	 */
	int getNoOfSMSAccounts() {
		List<Account> registeredSMSAccounts = mControllers.accounts.getAccounts(AccountsFilter.ACTIVE_SMS);
		return registeredSMSAccounts.size();
	}

	/**
	 * Arguments for the SMS account selection screen: an account filter code and a localized
	 * title.
	 */
	Bundle getSelectSMSAccountData() {
		Bundle data = new Bundle(1);
		data.putInt("ACCOUNT_FILTER", 3);
		data.putString("SCREEN_TITLE", getString(R.string.tSelectSMSAccount));
		return data;
	}

	/**
	 * Asks the editability decider whether presence can be changed. The change screen opens only
	 * on Yes; a missing account shows a toast, and a missing feature is just logged.
	 */
	void presenceIconClicked() {
		ImStatusChangePresenter.EditingIsPossible canChangeAnything =
				getImStatusChangePresenterEditabilityDecider().canChangeAnything();
		switch (canChangeAnything) {
			case No_FeatureMissing:
				Log.d(TAG, "Both Status and CustomNote change are disabled, so no PresenceChangeScreen screen!");
				break;
			case No_AcccountMissing:
				Log.d(TAG, "There are no registered accounts, so no PresenceChangeScreen screen!");
				Toast.makeText(getContext(), R.string.tPresenceCannotBeChanged, Toast.LENGTH_LONG).show();
				break;
			case Yes:
				// ok we can show PresenceChangeScreen
				Log.d(TAG, "Change presence status dialog! Number of registered IMPS accs: "
						+ getAccounts().getAccounts(AccountsFilter.ACTIVE_IM).size());
				firePresenterEvent(Events.OPEN_PRESENCE_CHANGE_SCR);
				break;
		}

	}

	/**
	 * No-op before onCreate, when the provider does not yet exist.
	 */
	void updateConversations() {
		if (mDataProvider != null) {
			mDataProvider.refilter();
		}
	}

	/**
	 * For Unknown, Offline and AppearOffline the status name is shown and any note is ignored. For
	 * other statuses the real note is used unless it is null or blank, in which case the status
	 * name is used instead.
	 */
	private String getPresenceNote(OwnPresence ownPresence) {
		if (ownPresence.getStatus() == EPresenceStatus.Unknown
				|| ownPresence.getStatus() == EPresenceStatus.Offline
				|| ownPresence.getStatus() == EPresenceStatus.AppearOffline) {
			return ownPresence.getStatus().getString(getContext());
		}

		String note = ownPresence.getRealPresenceNote();
		if (note == null || note.trim().isEmpty()) {
			note = ownPresence.getStatus().getString(getContext());
		}
		return note;
	}

	/**
	 * With IM presence on, the title is the localized presence label plus a space and the note
	 * from getPresenceNote; the label stands alone when presence is null or the note is empty.
	 * With presence off, the SMS title is used.
	 */
	public String getTitle() {


		if(mControllers.settings.getBool(ImPresence)){
			OwnPresence ownPresence = mControllers.presence.getPresence();
			String title = getString(R.string.tMyPresenceStatus);
			if (ownPresence != null) {
				String note = getPresenceNote(ownPresence);
				if (!TextUtils.isEmpty(note)) {
					title = title + " " + note;
				}
			}
			return title;
		}
		else{
			return getContext().getString(R.string.tTextMessages);
		}
	}

	/**
	 * Returns the current status icon only when IM presence is enabled and a presence exists.
	 */
	public int getPresenceIcon() {
		if (mControllers.settings.getBool(ImPresence) && mControllers.presence.getPresence() != null) {
			return mControllers.presence.getPresence().getStatus().getIconResourceId();
		}
		else{
			return 0;	// 0 is not valid resource id
		}
	}

	public ISimpleDataProvider<ConversationListItemData> getDataProvider() {
		return mDataProvider;
	}

	/**
	 * Chat rooms and conversations are opened under different Bundle keys, CHAT_ROOM or
	 * CONVERSATION_ID, both carrying the item id.
	 */
	void listItemClicked(int idx) {
		ConversationListItemData item = mDataProvider.getItemAt(idx);
		Bundle b = new Bundle(1);
		if (item.getType() == ExtendedConversationData.CHAT_ROOM_TYPE){
			b.putLong("CHAT_ROOM", item.getId());
		} else {
			b.putLong("CONVERSATION_ID", item.getId());
		}
		firePresenterEvent(Events.GO_TO_SESSION_DETAILS, b);
	}

	/**
	 * Lazy lookup: with exactly one active SMS account that account is cached and returned. With
	 * zero or several it returns null until finishAccountSelection stores a choice.
	 */
	Account getSMSAccount() {
		if (mSMSAccount == null) {
			List<Account> registeredSMSAccounts = mControllers.accounts.getAccounts(AccountsFilter.ACTIVE_SMS);
			if (registeredSMSAccounts.size() == 1) {
				mSMSAccount = registeredSMSAccounts.get(0);
			}
		}

		return mSMSAccount;
	}

	/**
	 * A chat room is looked up again by id and deleted through offloadLightWork; a missing room is
	 * skipped. A conversation is removed at once. The toast fires in both cases without waiting
	 * for offloaded work.
	 */
	void deleteSession(int idx) {
		ConversationListItemData item = mDataProvider.getItemAt(idx);
		if (item.isChatRoom()){
      offloadLightWork(() -> {
        ChatRoom chatRoom = mControllers.im.getImData().getChatRoomRepo()
            .getChatRoom(item.getId());
        if (chatRoom != null){
          mControllers.im.getChatApi().getChatRoomApi().deleteRoom(chatRoom);
        }
      });

		}else {
			ImConversationData conversation = mControllers.im.getImData().getConversationById(item.getId());
			mControllers.im.getImData().removeConversation(conversation);
		}
		firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tSessionDeleted));
	}

	/**
	 * Same flow as deleteSession, but a chat room is left rather than deleted, while a plain
	 * conversation is still removed.
	 */
	void leaveSession(int idx){
		ConversationListItemData item = mDataProvider.getItemAt(idx);
		if (item.isChatRoom()){
      offloadLightWork(() -> {
        ChatRoom chatRoom = mControllers.im.getImData().getChatRoomRepo()
            .getChatRoom(item.getId());
        if (chatRoom != null){
          mControllers.im.getChatApi().getChatRoomApi().leaveRoom(chatRoom);
        }
      });

		} else {
			ImConversationData conversation = mControllers.im.getImData().getConversationById(item.getId());
			mControllers.im.getImData().removeConversation(conversation);
		}
		firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tArchivedChatRoom));
	}

	/**
	 * True when the user owns the chat room at this adapter position.
	 */
	boolean isUserChatRoomOwner(int adapterIdx) {
		return mDataProvider.getItemAt(adapterIdx).isUserOwner();
	}

	boolean isChatRoomLeft(int adapterIdx){
		return mDataProvider.getItemAt(adapterIdx).getState() == ChatRoomState.LEFT;
	}


	/**
	 * The conversation behind the row picks which display screen opens; both get the Bundle built
	 * by getContactInfo.
	 */
	void viewContactForSession(int idx) {
		ConversationListItemData item = mDataProvider.getItemAt(idx);
		ImConversationData conversation = mControllers.im.getImData().getConversationById(item.getId());
		// type 1 is an XMPP conversation
		if (conversation.getType() == 1) {
			firePresenterEvent(Events.SHOW_XMPP_BUDDY_DISPLAY, getContactInfo(conversation));
		} else {
			firePresenterEvent(Events.SHOW_CONTACT_DISPLAY, getContactInfo(conversation));
		}
	}

	/**
	 * The conversation's participants string is used as a buddy key. XMPP buddies add their unique
	 * id and SIP buddies their contact id. If neither matches, the Bundle carries only
	 * CONTACT_TYPE.
	 */
	private Bundle getContactInfo(ImConversationData conversation) {
		Bundle b = new Bundle();
		EContactsFilterType contactsFilterType = EContactsFilterType.BUDDIES;
		b.putSerializable("CONTACT_TYPE", contactsFilterType);
		String participant = conversation.getParticipants();
		Buddy buddy = mControllers.buddy.getBuddyByNewKey(participant);
		if (buddy instanceof XmppBuddy) {
			b.putString("CONTACT_SUB_TYPE", "XMPPBuddy");
			b.putString("KEY_BUDDY_ID", buddy.getUniqueIdentifier());
		} else if (buddy instanceof SipBuddy) {
			b.putString("CONTACT_SUB_TYPE", "SIPBuddy");
			b.putString("CONTACT_ID", ((SipBuddy) buddy).getContactId());
		}
		return b;
	}

	/**
	 * An unknown account id is ignored. A found account replaces the cached SMS account before the
	 * contact selector opens.
	 */
	public void finishAccountSelection(int accountId) {
		Account account = mControllers.accounts.getAccount(accountId);
		if (account != null) {
			mSMSAccount = account;
			firePresenterEvent(Events.SHOW_CONTACT_SELECTOR, 100);
		}
	}

	boolean isSessionTypeIM() {
		return mDataProvider.getFilterType() == FilterType.IM;
	}

	boolean isSessionTypeSMS() {
		return mDataProvider.getFilterType() == FilterType.SMS;
	}

	boolean isSessionTypeChatRoom() { return mDataProvider.getFilterType() == FilterType.CHAT_ROOM; }

	/**
	 * Runs on the io scheduler from the contacts subscription, so work is posted to the main
	 * thread. Only the SMS tab refilters, since SMS rows show matched contact names.
	 */
	private void onContactListChanged() {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (getCurrentFilterType() != FilterType.SMS)
				return;
			updateConversations();
		});
	}

	/**
	 * Turns the setting in seconds into milliseconds: a setting of 5 gives (5 - 2) * 1000 + 10 =
	 * 3010 ms, and a setting of 12 gives 10010, which is capped to 10000.
	 */
	int getMessageDelFailedErrorTime(){
		int calculatedTime = ((mControllers.settings.getInt(MsgDelErrorDisplayTime) -  2) * 1000 + 10);
		if(calculatedTime > MAX_ERROR_DISPLAY_TIME){
			calculatedTime = MAX_ERROR_DISPLAY_TIME;
		}
		return calculatedTime;
	}

  /**
   * The offset only moves forward. With offset 20, a last visible item of 35 sets it to 35 and
   * fetches from there; 10 does nothing, and 20 fetches again from 20.
   */
  void updateLastVisibleItem(int lastVisibleItem) {
    if (lastVisibleItem >= mCurrentOffset) {
      mCurrentOffset = lastVisibleItem;
      Log.d(TAG, "mCurrentOffset: " + mCurrentOffset);
      Controllers.get().im.getImData().getAllImConversationsByModTime(mCurrentOffset);
    }
  }

  /**
   * A buddy can be saved only for a one-to-one, non-SMS row whose account, found by user-at-domain
   * and conversation type, is Registered, and which has no buddy yet.
   */
  boolean canSaveBuddy(int position) {
    ConversationListItemData itemAt = mDataProvider.getItemAt(position);
    if (itemAt == null) {
      return false;
    }
    if (itemAt.isMultiUserChat()) {
      return false;
    }
    if (itemAt.isSMS()) {
      return false;
    }
    Account account = Controllers.get().accounts.getAccount(AccountsFilter
        .USER_AT_DOMAIN(itemAt.getAccountId(), ImpsUtils
            .getAccountTypeFromConversationType(itemAt.getType())));
    if (account == null || account.getState() != ERegistrationState.Registered) {
      return false;
    }
    return !itemAt.getHasBuddy();
  }

  /**
   * SMS rows whose number has no matched phone contact.
   */
  boolean canSaveContact(int position) {
    ConversationListItemData item = mDataProvider.getItemAt(position);
    return item.isSMS() && !item.isContactMatched();
  }

  /**
   * Adding to an existing contact needs a SIP or SMSAPI first participant and must also pass every
   * canSaveBuddy check.
   */
  boolean canAddToExisting(int position) {
    Participant participant = getFirstParticipantBy(position);
    return participant != null && (participant.getType() == EParticipantType.SIP || participant
        .getType() == EParticipantType.SMSAPI) && canSaveBuddy(position);
  }

  /**
   * The participant lookup and Bundle building run through offloadLightWork. The screen opens in
   * add mode for a new phone contact with the participant's number and a phone type from
   * getPhoneTypeForContacts.
   */
  void handleSaveContact(final int position) {
    offloadLightWork(()-> {
      Participant participant = getFirstParticipantBy(position);
      Bundle b = new Bundle(4);
			b.putSerializable("SCREEN_ACTION", "ACTION_ADD");
      b.putSerializable("CONTACT_TYPE", EContactsFilterType.CONTACTS);
      b.putString("CONTACT_PHONE_NUMBER", participant.getNumberForContact());
      b.putInt("PHONE_TYPE", getPhoneTypeForContacts(participant.getNumberForContact()));
      firePresenterEvent(ConversationListPresenter.Events.GO_TO_CONTACT_EDIT_SCREEN, b);
    });
  }

  /**
   * Example: with HaveSoftphoneType on, a non-numeric number gets the softphone subtype and a
   * numeric one gets TYPE_MOBILE. With the setting off, every number gets TYPE_MOBILE.
   */
  private int getPhoneTypeForContacts(String number) {
    if(mControllers.settings.getBool(ESetting.HaveSoftphoneType) && !Validator.isNumeric(number))
      return PhoneNumber.SUB_TYPE_SOFTPHONE;
    return ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
  }

  /**
   * The offline check runs on the calling thread before any offloaded work, so the toast fires at
   * once.
   */
  void handleSaveBuddy(final int position) {
    Participant participant = getFirstParticipantBy(position);
    // Only XMPP participants are blocked while own presence is offline; SIP participants go on.
    if ( null != mControllers.presence.getPresence() && mControllers.presence.getPresence().isStatusOffline() && null != participant && participant.getType() == EParticipantType.XMPP) {
      firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tBuddyAddUnabledWhenOffline));
      return;
    }

    // SIP participants open the contact edit screen as a softphone buddy; XMPP participants open
    // the add XMPP buddy screen. Other participant types, or a null participant, fire nothing.
    offloadLightWork(()-> {
      if (participant != null) {
        Bundle b = new Bundle();
        Account account = Controllers.get().accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(participant.getAccount(), BuddyKeyUtils.getAccountTypeFromBuddyKey(participant.getKey())));
        if (account != null) {
          b.putString("ACCOUNT_NICKNAME", account.getNickname());
        }
        if (participant.getType() == EParticipantType.SIP) {
					b.putSerializable("SCREEN_ACTION", "ACTION_ADD");
          b.putSerializable("CONTACT_TYPE", EContactsFilterType.BUDDIES);
          b.putString("CONTACT_PHONE_NUMBER", participant.getRemoteAddress());
          b.putInt("PHONE_TYPE", PhoneNumber.SUB_TYPE_SOFTPHONE);
          firePresenterEvent(ConversationListPresenter.Events.GO_TO_CONTACT_EDIT_SCREEN, b);
        } else if (participant.getType() == EParticipantType.XMPP) {
          // The XMPP screen reads the nickname under KEY_ACCOUNT_NICKNAME, so it is written under
          // both keys.
          b.putString("KEY_PHONE_NUMBER", participant.getRemoteAddress());
          if (account != null) {
            b.putString("KEY_ACCOUNT_NICKNAME", account.getNickname());
          }
          firePresenterEvent(ConversationListPresenter.Events.GO_TO_ADD_XMPP_BUDDY_SCREEN, b);
        }
      }
    });
  }

  /**
   * Opens the contact edit screen in edit mode for the chosen contact, adding the participant's
   * remote address as a softphone number. Participants other than SIP or SMSAPI are ignored.
   */
  private void handleAddToExisting(final String contactId, ConversationListItemData item) {
    final Participant participant = getFirstParticipantBy(item);
    if (participant != null && (participant.getType() == EParticipantType.SIP || participant.getType() == EParticipantType.SMSAPI)) {
      Bundle b = new Bundle(7);
      Account account = Controllers.get().accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(participant.getAccount(), BuddyKeyUtils.getAccountTypeFromBuddyKey(participant.getKey())));
      if (account != null) {
        b.putString("ACCOUNT_NICKNAME", account.getNickname());
      }
			b.putSerializable("SCREEN_ACTION", "ACTION_EDIT");
      b.putString("CONTACT_ID", contactId);
      b.putSerializable("CONTACT_TYPE", EContactsFilterType.BUDDIES);
      b.putString("CONTACT_PHONE_NUMBER", participant.getRemoteAddress());
      b.putInt("PHONE_TYPE", PhoneNumber.SUB_TYPE_SOFTPHONE);
      firePresenterEvent(ConversationListPresenter.Events.GO_TO_CONTACT_EDIT_SCREEN, b);
    }
  }

  /**
   * Parses the conversation's participants string into a ParticipantsSet and returns its first
   * entry in iteration order. Returns null for a null item, an unknown conversation or an empty
   * set.
   */
  @Nullable private Participant getFirstParticipantBy(ConversationListItemData item) {
    if (item != null){
      ImConversationData conversationById = mControllers.im.getImData().getConversationById(item.getId());
      if (conversationById != null){
        ParticipantsSet participants = new ParticipantsSet(
            conversationById.getParticipants());
        if (participants.iterator().hasNext()){
          return participants.iterator().next();
        }
      }
    }
    return null;
  }

  @Nullable private Participant getFirstParticipantBy(int position) {
    return getFirstParticipantBy(mDataProvider.getItemAt(position));
  }

  public boolean isImTabVisible() {
    return mControllers.settings.getBool(ImPresence);
  }

  public boolean isSMSTabVisible() {
    return mControllers.settings.getBool(Sms);
  }

  public boolean isChatRoomTabVisible() {
    return mControllers.im.getChatApi().chatRoomsEnabled();
  }

  /**
   * Shown only when more than one tab is enabled. Example: IM on, SMS off, chat rooms on gives 1 +
   * 0 + 1 = 2, so the bar shows.
   */
  boolean isFilterBarVisible() {
    int visibleTabsCount = 0;
    visibleTabsCount += isImTabVisible()? 1 : 0;
    visibleTabsCount += isSMSTabVisible()? 1 : 0;
    visibleTabsCount += isChatRoomTabVisible()? 1 : 0;

    return visibleTabsCount > 1;
  }

  public String getActiveSearchString() {
    return mActiveSearchString;
  }

  /**
   * Subscriptions are made before joinRooms is called. The first XMPP account is used. Rooms leave
   * roomsToJoin as they are joined or refused by the server, and roomsInfo is the list passed to
   * the join call.
   */
  public void joinSelectedRooms(ArrayList<String> selectedChatRooms) {
		firePresenterEvent(Events.SHOW_TOAST, getContext().getString(R.string.tJoining));

		List<Account> accounts = Controllers.get().accounts.getAccounts(AccountsFilter.XMPP);
		if (accounts.isEmpty()){
			//some basic validation
			return;
		}
		// With no XMPP account the method returns silently after the joining toast; a missing SDK
		// account shows an error toast.
		XmppAccount sdkXmppAccount = accounts.get(0).getSdkXmppAccount();
		if (sdkXmppAccount == null){
			firePresenterEvent(Events.SHOW_TOAST, getContext().getString(R.string.tErrorJoiningChatRoom));
			return;
		}

		// A jid that has no stored room info is skipped.
		List<LocalRoomInfo> roomsInfo = new ArrayList<>();
		for (String jid : selectedChatRooms) {
			LocalRoomInfo localRoomInfo = Controllers.get().im.getImData().getChatRoomRepo().getRoomInfoByJid(jid);
			if (localRoomInfo != null) {
				roomsInfo.add(localRoomInfo);
			}
		}

		// A separate mutable copy, so the pending set can shrink while the list passed to
		// joinRooms stays whole.
		List<LocalRoomInfo> roomsToJoin = new ArrayList<>(roomsInfo);

		disposables.add(
				Controllers.get().im.getImData().getChatRoomRepo().getOnRoomAddedObservable()
						.map(chatRoomList -> {
							for (LocalRoomInfo roomInfo : roomsToJoin) {
								for (ChatRoom chatRoom : chatRoomList) {
									if (roomInfo.getCleanedJid().equals(chatRoom.getChatKey())) {
										return chatRoom;
									}
								}
							}
							// A new ChatRoom marks "no pending room in this batch"; the subscriber
							// drops it by its empty chat key.
							return new ChatRoom();
						})
						.subscribe(chatRoom -> {
							if (chatRoom.getChatKey().isEmpty()) return;

							firePresenterEvent(
									Events.SHOW_TOAST,
									getContext().getString(R.string.tChatRoomJoinedInfo, chatRoom.getName())
							);

							// Navigation happens only while exactly one room is pending, so
							// joining several rooms shows toasts but stays on the list until one
							// remains.
							if (roomsToJoin.size() == 1) {
								firePresenterEvent(Events.GO_TO_CHAT_ROOM_SCREEN, chatRoom.getId());
							}


							// The match is removed after the loop, since removing from the list
							// while iterating it would throw ConcurrentModificationException.
							LocalRoomInfo localRoomInfo = null;
							for (LocalRoomInfo roomInfo : roomsToJoin) {
								if (roomInfo.getCleanedJid().equals(chatRoom.getChatKey())) {
									localRoomInfo = roomInfo;
								}
							}
							if (localRoomInfo != null) {
								roomsToJoin.remove(localRoomInfo);
							}

						}, (throwable) -> {
							CrashInDebug.with(TAG, throwable.getMessage());
						})
		);
		// A room the server refuses is no longer pending, and the server's error is shown.
		disposables.add(
				Controllers.get().im.getChatApi().getChatRoomApi().getOnErrorEventObservable()
						.subscribe(error -> {
							// Iterates over a copy so entries can be removed from roomsToJoin
							// inside the loop.
							for (LocalRoomInfo roomInfo : new ArrayList<>(roomsToJoin)) {
								if (roomInfo != null && roomInfo.getCleanedJid().equals(error.getChatKey())) {
									roomsToJoin.remove(roomInfo);
									firePresenterEvent(Events.SHOW_TOAST, error.getMessage());
								}
							}
						}, (throwable) -> CrashInDebug.with(TAG, throwable.getMessage()))
		);
		// Joined once watched for: the join may be answered before the call returns.
		Controllers.get().im.getChatApi().getChatRoomApi().joinRooms(roomsInfo, sdkXmppAccount);
  }

  /**
   * Delete is offered only on the chat room tab, for rooms the user owns that the chat room API
   * reports as active.
   */
  public boolean shouldShowDeleteChatRoom(int position) {
    if (!isSessionTypeChatRoom()){
      return false;
    }
		ConversationListItemData item = mDataProvider.getItemAt(position);
		boolean isChatRoomActive = mControllers.im.getChatApi().getChatRoomApi().isChatRoomActive(item.getSessionKey());
    return item.isUserOwner() && isChatRoomActive;
  }

	/**
	 * Leave is offered on the chat room tab to non-owners, when the room is active or in the
	 * OFFLINE state.
	 */
	public boolean shouldShowLeaveChatRoom(int position) {
		if (!isSessionTypeChatRoom()){
			return false;
		}

		ConversationListItemData item = mDataProvider.getItemAt(position);
		boolean isChatRoomActive = mControllers.im.getChatApi().getChatRoomApi().isChatRoomActive(item.getSessionKey());
		boolean isOfflineRoom = item.getState() == ChatRoomState.OFFLINE;
		return !item.isUserOwner() && (isChatRoomActive || isOfflineRoom);
	}

  public boolean canCreateChatRoom() {
    return mControllers.im.getChatApi().getChatRoomApi().isServiceAvailableForAnyAccount();
  }

  /**
   * Acts on chat room rows only; the room is looked up by id off the caller's thread and skipped
   * if missing.
   */
  public void forceOffline(int position) {
	  ConversationListItemData item = mDataProvider.getItemAt(position);
    if (item.isChatRoom()){
	    offloadLightWork(() -> {
		    ChatRoom chatRoom = mControllers.im.getImData().getChatRoomRepo()
				    .getChatRoom(item.getId());
		    if (chatRoom != null){
			    mControllers.im.getChatApi().getChatRoomApi().forceOffline(chatRoom.getChatKey());
		    }
	    });

    }
  }

  /**
   * Stores the text so getActiveSearchString can restore it, then filters the provider with it.
   */
  public void searchForRooms(String searchString) {
    mActiveSearchString = searchString;
    mDataProvider.filterData(searchString);
  }

  /**
   * Only the chat room tab refreshes, by asking the chat room API to update joined rooms.
   */
  public void refreshConversations(){
    if (isSessionTypeChatRoom()){
      mControllers.im.getChatApi().getChatRoomApi().updateJoinedRooms();
    }
  }

	/**
	 * Both the granted and the denied callbacks fire SHOW_SMS_PICKER.
	 */
	public void checkPermissionsAndShowSmsPicker() {
		mLazy.getPermissionHelper()
				.executeDependingOnPermission(Manifest.permission.READ_CONTACTS, () -> {
					firePresenterEvent(Events.SHOW_SMS_PICKER);
					return Unit.INSTANCE;
				}, () -> {
					firePresenterEvent(Events.SHOW_SMS_PICKER);
					return Unit.INSTANCE;
				}, 139, getString(R.string.tPermissionContacts));
	}

  /**
   * Returns the single saga instance created in the constructor.
   */
  public AddContactDataToExistingContactSaga addContactDataToExistingContactSaga() {
    return mAddContactDataToExistingContactSaga;
  }
}
