/*
 * Extends the generic contact display presenter for Genband friend (FRIENDS) and directory
 * (DIRECTORY) entries. These entries are loaded from the Genband contact module, and any other
 * bundle is handed to the base class. prepareContact sets the mIsFriend and mFriendIsSip flags,
 * which most overrides then branch on: presence, IM launch, delete, menu visibility and the bundle
 * rebuilt by getCurrentContactInfo. getGenbandContact must run before calculateIsAlreadyFriend,
 * because it stores the friend data object that the add-friend check reads. A presence observer is
 * attached in onCreate and detached in onDestroy.
 */
package com.lanvino.voip.ui.main.contacts.genband;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.contacts.buddy.SipBuddy;
import com.lanvino.common.controller.contacts.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contacts.genband.GenbandFriendDataObject;
import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.controller.im.SipChatParticipantKey;
import com.lanvino.common.controller.im.XmppChatParticipantKey;
import com.lanvino.common.controller.presence.BuddyPresence;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.presence.OwnPresence;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.network.NetworkModule;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Optional;
import com.lanvino.common.util.genband.FriendUtils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.contacts.ContactDisplayPresenter;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.Serializable;
import java.util.ArrayList;

public class GenbandContactDisplayPresenter extends ContactDisplayPresenter {

	private static final String TAG = GenbandContactDisplayPresenter.class.getSimpleName();

	/**
	 * Screen-specific event whose payload is a Boolean: true when the already-friend lookup
	 * emitted a value, false when it failed.
	 */
	public static enum Events implements IPresenterEventTypeEnum {
		FIRE_UPDATE_CALCULATE
	}

	/**
	 * Copied from the opening bundle in getGenbandContact and written back by
	 * getCurrentContactInfo, so the same entry can be reopened.
	 */
	private String mFriendKey;
	private Serializable mFriendType;

	/**
	 * Position in the Genband directory list; directory entries are fetched by this index, not by
	 * mFriendKey.
	 */
	private int mDirectoryListIndex;

	private NetworkModule mNetworkModule;

	/**
	 * Set by prepareContact. mFriendIsSip comes from the presence of the FRIEND_SIP key, and
	 * mIsFriend is set when the bundle names FRIENDS or DIRECTORY.
	 */
	private boolean mFriendIsSip;
	private boolean mIsFriend;

	/**
	 * Last object found by getGenbandContact; null until a Genband lookup succeeds.
	 */
	private GenbandFriendDataObject mGenbandFriendDataObject;
	private Disposable calculateIsAlreadyFriendDisposable;

	@Override
	public void onCreate() {
		super.onCreate();

		mNetworkModule = BriaGraph.INSTANCE.getNetworkModule();
		// Paired with detachObserver in onDestroy; the observer refreshes presence only for
		// Genband entries.
		mObservables.presence.attachWeakObserver(mPresenceCtrlObserver);
	}

	@Override
	public void start(@Nullable final Bundle bundle) {
		//get forceUp flag if present and go up directly.
		if (bundle != null) {
			// Only the key's presence is checked, not its value. GO_UP is fired and super.start is
			// skipped, so no contact is loaded.
			if (bundle.containsKey("FORCE_GO_UP")) {
				firePresenterEvent(ContactDisplayPresenter.Events.GO_UP, 1);
				return;
			}
		}
		super.start(bundle);
	}

	@Override
	protected void prepareContact(@NonNull final Bundle args) {
		// Only the key counts; any value marks the contact as a SIP buddy for delete and for the
		// rebuilt bundle.
		mFriendIsSip = args.containsKey("FRIEND_SIP");

		if (validKeyForScreen(args)) {
			mIsFriend = true;
			// Loads off the main thread and delivers on it. A lookup error becomes
			// handleContactChanged(null) rather than an unhandled stream error.
			mContactDisposable = getGenbandContact(args)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
					contact -> handleContactChanged(contact),
					err -> handleContactChanged(null)
				);
		} else {
			mIsFriend = false;
			super.prepareContact(args);
		}

	}

	@Override
	public boolean validBundle(@NonNull final Bundle args) {
		return validKeyForScreen(args) || super.validBundle(args);
	}

	private boolean validKeyForScreen(Bundle args) {
		// Enum constants are compared by identity; a missing CONTACT_TYPE gives null and matches
		// neither value.
		return args != null && (args.getSerializable("CONTACT_TYPE") == GlobalConstants.EContactsFilterType.FRIENDS ||
							    args.getSerializable("CONTACT_TYPE") == GlobalConstants.EContactsFilterType.DIRECTORY);
	}

	/**
	 * Emits the Genband contact described by the bundle,
	 * or an error if it cannot be found.
	 */
	@NonNull
	private Observable<Contact> getGenbandContact(@NonNull final Bundle bundle) {

		if (bundle.containsKey("CONTACT_TYPE")) {
			// Every field is overwritten before the switch, even if the lookup later fails, so
			// getCurrentContactInfo still sees the requested key and index.
			mContactFilterType = (GlobalConstants.EContactsFilterType) bundle.getSerializable("CONTACT_TYPE");
			mDirectoryListIndex = bundle.getInt("DIRECTORY_LIST_INDEX");
			mFriendKey = bundle.getString("FRIEND_KEY");
			mFriendType = bundle.getSerializable("FRIEND_TYPE");
			switch (mContactFilterType) {
				case FRIENDS:
					if (!TextUtils.isEmpty(mFriendKey)) {
						mGenbandFriendDataObject = BriaGraph.INSTANCE.getGenbandContactModule().getFriendContactByFriendKey(mFriendKey);
						if (mGenbandFriendDataObject != null) {
							// fromCallable defers the conversion until subscription, which
							// prepareContact schedules on the io thread.
							return Observable.fromCallable(() -> GenbandContactDataConversion.getFriendsContact(mGenbandFriendDataObject));
						}
					}
					break;
				case DIRECTORY:
					// The key must be non-empty here too, although the entry itself is fetched by
					// mDirectoryListIndex.
					if (!TextUtils.isEmpty(mFriendKey)) {
						mGenbandFriendDataObject = BriaGraph.INSTANCE.getGenbandContactModule().getDirectoryContactByIndexPosition(mDirectoryListIndex);
						if (mGenbandFriendDataObject != null) {
							return Observable.fromCallable(() -> GenbandContactDataConversion.getDirectoryContact(mGenbandFriendDataObject));
						}
					}
					break;
			}
		}

		// Reached for an empty key or an absent entry; prepareContact maps this error to a null
		// contact.
		return Observable.error(new NullPointerException());
	}

	@NonNull
	@Override
	public Bundle getCurrentContactInfo(@Nullable Bundle bundle) {
		Bundle bundle1 = new Bundle();
		// Rebuilds a bundle that validKeyForScreen accepts. ePab entries reopen as FRIENDS by key,
		// and eGab entries as DIRECTORY with their list index; other friend types fall through to
		// the checks below.
		if (mIsFriend) {
			if (mFriendType == GenbandFriendDataObject.ContactType.ePab) {
				bundle1.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.FRIENDS);
				bundle1.putSerializable("FRIEND_TYPE", mFriendType);
				bundle1.putString("FRIEND_KEY", mFriendKey);
				return bundle1;
			} else if (mFriendType == GenbandFriendDataObject.ContactType.eGab) {
				bundle1.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.DIRECTORY);
				bundle1.putSerializable("FRIEND_TYPE", mFriendType);
				bundle1.putInt("DIRECTORY_LIST_INDEX", mDirectoryListIndex);
				bundle1.putString("FRIEND_KEY", mFriendKey);
				return bundle1;
			}
		}

		// SIP buddies are reopened through the BUDDIES filter with the contact id, and FRIEND_SIP
		// sets mFriendIsSip again on the next prepareContact. mContact.getId() is called, so a
		// contact must be loaded.
		if (mFriendIsSip) {
			bundle1.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BUDDIES);
			bundle1.putString("CONTACT_SUB_TYPE", "SIP");
			bundle1.putString("CONTACT_ID", mContact.getId());
			bundle1.putString("FRIEND_SIP", "SIP");
			return bundle1;
		}
		// Anything else is built by the base class from the caller's bundle; the local bundle1 is
		// discarded.
		return super.getCurrentContactInfo(bundle);
	}

	public boolean isDirectoryContact() {
		return (mFriendType == GenbandFriendDataObject.ContactType.eGab);
	}

	private boolean isXmppFriend() {
		return (mFriendType == GenbandFriendDataObject.ContactType.eXmpp);
	}

	@Override
	protected void updatePresence() {
		// For Genband entries presence comes only from the loaded Contact. With no contact or no
		// presence it is cleared to null before the event fires.
		if (mIsFriend) {
			mContactPresence = null;
			if (mContact != null && mContact.getPresence() != null) {
				mContactPresence = mContact.getPresence();
			}
			firePresenterEvent(ContactDisplayPresenter.Events.PRESENCE_UPDATED);
		} else {
			super.updatePresence();
		}
	}

	// sends data to IM if possible
	@Override
	protected void showImScreenWithData() {
		if (mIsFriend) {
			// The conversation type is derived from the friend key, and the key is sent as the
			// only buddy id; directory entries also pass their list index.
			String friendKey = FriendUtils.getFriendKey(mGenbandFriendDataObject);
			Bundle b = new Bundle();
			if (isDirectoryContact()){
				b.putInt("DIRECTORY_LIST_INDEX", mDirectoryListIndex);
			}
			b.putInt("CONVERSATION_TYPE", FriendUtils.getImTypeFromNewFriendKey(friendKey));
			Log.d(TAG, "Conversation type: " + b.getInt("CONVERSATION_TYPE"));
			ArrayList<String> buddies = new ArrayList<>();
			buddies.add(friendKey);
			b.putStringArrayList("BUDDY_IDS", buddies);
			firePresenterEvent(ContactDisplayPresenter.Events.SHOW_IM_CONVERSATION, b);
		} else {
			super.showImScreenWithData();
		}
	}

	@Override
	public boolean shouldDisplayDeleteContactMenu() {
		// Tablets only, and never for directory entries; unlike the other menu checks, this one
		// does not consult the base class.
		return (AndroidUtils.Screen.isTablet(getContext()) && !isDirectoryContact());
	}

	@Override
	public boolean shouldDisplayEditContactMenu() {
		// && binds tighter than ||. Non-Genband contacts defer to the base check, while Genband
		// entries must also be neither directory nor XMPP entries.
		return (!mIsFriend || !isDirectoryContact() && !isXmppFriend()) && super.shouldDisplayEditContactMenu();
	}

	@Override
	public boolean canDisplayFavoriteToggle() {
		// Favorites are offered only for non-Genband contacts.
		return !mIsFriend && super.canDisplayFavoriteToggle();
	}

	@Override
	public void handleDeleteContact() {
		// SIP is tested first, so a bundle carrying both FRIEND_SIP and a Genband filter type is
		// deleted as a buddy.
		if (mFriendIsSip) {
			handleDeleteBuddy();
		} else if (mIsFriend) {
			handleDeleteFriend();
		} else {
			super.handleDeleteContact();
		}
	}

	private void handleDeleteBuddy() {
		// Nothing happens unless at least one buddy exists and a contact is loaded. If no SIP
		// buddy matches the contact id, the deleted message and GO_UP still fire.
		if (mControllers.buddy.getAllBuddies().size() > 0 && mContact != null) {
			Optional<SipBuddy> buddyToRemove = mControllers.buddy.getSipBuddyByContactId(mContact.getId());
			if (buddyToRemove.getHasValue()) {
				mControllers.buddy.removeBuddy(buddyToRemove.getValue());
			}
			firePresenterEvent(ContactDisplayPresenter.Events.SHOW_INFO_LONG, getString(R.string.tContactDeleted));
			firePresenterEvent(ContactDisplayPresenter.Events.GO_UP);
			Log.i(TAG, "handleDeleteBuddy: successful");
		} else {
			Log.d(TAG, "handleDeleteBuddy: NOT DELETED");
		}
	}

	private void handleDeleteFriend() {

		// The friend is looked up again by key rather than reusing mGenbandFriendDataObject, so an
		// entry that is already gone reports the cannot-delete message.
		GenbandFriendDataObject friendBook = BriaGraph.INSTANCE.getGenbandContactModule().getFriendContactByFriendKey(mFriendKey);
		if (friendBook != null) {
			BriaGraph.INSTANCE.getGenbandContactModule().deleteAddrBookEntry(friendBook);
			firePresenterEvent(ContactDisplayPresenter.Events.SHOW_INFO_LONG, getString(R.string.tContactDeleted));
			firePresenterEvent(ContactDisplayPresenter.Events.GO_UP);
			android.util.Log.i(TAG, "handleDeleteFriend: successful");
		} else {
			firePresenterEvent(ContactDisplayPresenter.Events.SHOW_INFO_LONG, getString(R.string.tCannotDeleteContact));
		}
	}

	@SuppressLint("RxSubscribeOnError")
	public void calculateIsAlreadyFriend() {

		// Reads the softphone of the object stored by getGenbandContact, so a Genband entry must
		// be loaded first. Success fires true, and an error fires false through doOnError before
		// the error consumer logs it. The disposable is released in onDestroy.
		calculateIsAlreadyFriendDisposable =
			BriaGraph.INSTANCE.getGenbandContactModule()
				.calculateIsAlreadyFriend(mGenbandFriendDataObject.getSoftphone())
				.doOnError(error -> firePresenterEvent(Events.FIRE_UPDATE_CALCULATE, false))
				.subscribe(dataObject -> firePresenterEvent(Events.FIRE_UPDATE_CALCULATE, true),
					error -> Log.d(TAG, "calculateIsAlreadyFriend: " + error));

	}

	public boolean isFriend() {
		return mIsFriend;
	}

	public boolean canAddFiend() {
		// Only directory (eGab) entries offer the add-friend action.
		return mIsFriend && isDirectoryContact();
	}

	public boolean isPresenceOffline() {
		OwnPresence presence = mControllers.presence.getPresence();
		// A missing own presence counts as offline.
		return presence == null || presence.isStatusOffline();
	}

	public boolean isNetworkOffline() {
		return mNetworkModule.getConnectionType() == INetworkObserver.ENetworkType.NONE;
	}

	@Override
	public void onDestroy() {
		// Disposes the pending check and detaches the observer before the base class tears down.
		dispose(calculateIsAlreadyFriendDisposable);
		mObservables.presence.detachObserver(mPresenceCtrlObserver);
		super.onDestroy();
	}

	/* Observers: */

	private IPresenceCtrlObserver mPresenceCtrlObserver = new IPresenceCtrlObserver() {

		@Override
		public void onRemoteXmppEndPresenceChanged(XmppChatParticipantKey key, BuddyPresence p) {
		}

		@Override
		public void onRemoteSipEndPresenceChanged(SipChatParticipantKey key, BuddyPresence p) {
			// Only Genband entries refresh here; XMPP changes above trigger nothing.
			if (mIsFriend) updatePresence();
		}
	};
}
