/*
 * Presents the details of a single contact, which may be local, a SIP buddy or an LDAP directory
 * entry, and turns user actions on it into presenter events for a view. The view calls start or
 * newConfig with a bundle naming the contact type and id. prepareContact loads the contact off the
 * main thread and hands it to handleContactChanged, which either sends the view up or runs
 * updateContactData. That refresh in turn fires CONTACT_UPDATED, then reloads photo, presence and
 * phone-number rows, each of which fires its own event when ready. Favorites, email, IM, delete
 * and dialing actions read the shared mContact and mPhoneNumberHolders, so they act on whatever
 * contact was loaded last.
 */
package com.lanvino.voip.ui.main.contacts;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.accounts.core.filters.AndFilter;
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlObserver;
import com.lanvino.common.controller.contacts.buddy.SipBuddy;
import com.lanvino.common.controller.contacts.ldap.LdapContactDataConversion;
import com.lanvino.common.controller.contacts.ldap.LdapContactDataObject;
import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.controller.contacts.local.data.ContactEmailAddressData;
import com.lanvino.common.controller.contacts.local.data.PhoneNumber;
import com.lanvino.common.controller.contacts.local.favorites.FavoriteDataItem;
import com.lanvino.common.controller.im.Server;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter;
import com.lanvino.common.controller.phone.callsapi.ICallsApiListener;
import com.lanvino.common.controller.presence.BuddyPresence;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.BitmapUtils;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Optional;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.kotlin.ListUtils;
import com.lanvino.voip.R;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as a buddy observer so buddy-list and presence changes can close the screen or
 * refresh the presence of the shown contact.
 */
public class ContactDisplayPresenter extends AbstractPresenter implements IBuddyCtrlObserver {

    private static final String TAG = "ContactDisplayPresenter";

    /**
     * Set only by handleContactChanged and cleared at the start of prepareContact, so it is null
     * while a new contact is loading or after a failed load.
     */
    protected @Nullable Contact mContact;
    /**
     * Circle-cropped contact photo or the default avatar bitmap. It stays null until the
     * asynchronous load in updateContactPhoto succeeds.
     */
    private @Nullable Bitmap mContactPhoto;
    protected @Nullable BuddyPresence mContactPresence;

    /**
     * Holds the short-lived photo, phone-number and delete subscriptions. It is cleared on
     * unsubscribe and disposed on destroy, so pending results are dropped after either.
     */
    private @NonNull CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    /**
     * Tracks the contact-loading subscription separately so a new prepareContact can cancel the
     * previous load without touching the other subscriptions.
     */
    protected @Nullable Disposable mContactDisposable;

    /**
     * One row per phone number of mContact, in the order of getAllPhoneNumbers, so a row position
     * can be passed back to phoneSelected unchanged. The view receives this live list, not a copy.
     */
    protected @NonNull List<PhoneNumberHolder> mPhoneNumberHolders = new ArrayList<>();
    /**
     * True from the moment prepareContact starts until the first result, error or empty completion
     * reaches handleContactChanged.
     */
    private boolean mLoading;
    /**
     * Stays UNKNOWN until a valid bundle is read. onBuddyListUpdated and getCurrentContactInfo
     * both depend on it.
     */
    protected @NonNull GlobalConstants.EContactsFilterType mContactFilterType = GlobalConstants.EContactsFilterType.UNKNOWN;

    /**
     * Notifies the view only once the last active call ends, not on each call that ends.
     */
    private @NonNull ICallsApiListener mCallsApiListener = new CallsApiAdapter() {
        @Override
        public void onCallEnded(@NonNull CallInfo info, boolean hasNoMoreCalls) {
            if (hasNoMoreCalls) {
                firePresenterEvent(Events.CALL_ENDED);
            }
        }
    };

    //******************************* Lifecycle methods *******************************
    @Override
    @MainThread
    public void onCreate() {
        super.onCreate();
        // Attached weakly and detached again in onDestroy, so the observer registration follows
        // the presenter lifecycle.
        mObservables.buddy.attachWeakObserver(this);
        mControllers.phone.getCallsApi().addListener(mCallsApiListener);
    }

    @Override
    @MainThread
    public void onDestroy() {
        // Listeners are removed before the subscriptions are disposed, so no callback can start
        // new work on a composite that is already disposed.
        mObservables.buddy.detachObserver(this);
        mControllers.phone.getCallsApi().removeListener(mCallsApiListener);

        dispose(mContactDisposable);
        // dispose, unlike the clear in onUnsubscribe, leaves the composite unusable, so nothing
        // may add to it after this point.
        dispose(mCompositeDisposable);
        super.onDestroy();
    }

    @Override
    protected void onUnsubscribe() {
        super.onUnsubscribe();
        // Only the short-lived work is cancelled here; mContactDisposable keeps observing, so
        // contact changes are still picked up while the view is detached.
        mCompositeDisposable.clear();
    }

    /**
     * Example: after a configuration change with no bundle but a loaded contact, the existing data
     * is simply re-published. With no bundle and no contact, the view is sent up.
     */
    public void start(@Nullable Bundle args) {
        Log.d(TAG, "start: " + args);
        if (args == null || !validBundle(args)) {
            if (mContact != null) {
                Log.i(TAG, "Bundle is null or invalid, try to update with exist data");
                updateContactData();
            } else {
                Log.e(TAG, "No data at all!");
                firePresenterEvent(Events.GO_UP);
            }
        } else {
            // Cleared again in handleContactChanged once the load finishes in any way.
            mLoading = true;
            prepareContact(args);
        }
    }

    public void newConfig(@Nullable Bundle args) {
        start(args);
    }

    protected boolean validBundle(@NonNull Bundle args) {
        // Both keys are required, and the id must be non-empty. These are the same keys
        // getCurrentContactInfo writes.
        return args.containsKey("CONTACT_TYPE") && !args.getString("CONTACT_ID", "").isEmpty();
    }

    //******************************* Presenter methods *******************************
    protected void prepareContact(@NonNull Bundle args) {
        // Drops the previous contact and rows first, so getters report nothing while the new
        // contact loads.
        mContact = null;
        mPhoneNumberHolders.clear();

        mContactFilterType = (GlobalConstants.EContactsFilterType) args.getSerializable("CONTACT_TYPE");
        String contactId = args.getString("CONTACT_ID", "");

        switch (mContactFilterType) {
            case CONTACTS:
            case BUDDIES:
                //Keep observing the contact so later changes are picked up.
                dispose(mContactDisposable);

                // This stream can emit many times, and each emission goes through
                // handleContactChanged and a full updateContactData refresh. An error is treated
                // like a missing contact and sends the view up.
                mContactDisposable = BriaGraph.INSTANCE.getContactsApi().getContact()
                        .byId(contactId)
                        .withAllData()
                        .asObservable()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(contact -> {
                                    Log.d(TAG, "onNext: contact name: " + contact.getDisplayName());
                                    handleContactChanged(contact);
                                },
                                throwable -> {
                                    Log.e(TAG, "onError: An error has occurred or contact removed", throwable);
                                    handleContactChanged(null);
                                },
                                () -> Log.w(TAG, "onComplete: Observing is not possible")
                        );
                break;
            case LDAP:
                // An LDAP item is fetched once. A missing item or an error goes up.
                dispose(mContactDisposable);
                // The callable returns null for an unknown id, which makes the Maybe complete
                // empty and routes to handleContactChanged(null). A non-numeric id throws in
                // Integer.valueOf and takes the error path, which has the same outcome.
                mContactDisposable = Maybe.fromCallable(() -> getLdapContact(contactId))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::handleContactChanged, error -> {
                            handleContactChanged(null);
                        }, () -> handleContactChanged(null));
                break;

            default:
                // Any other filter type, including UNKNOWN, has no loader and closes the screen.
                handleContactChanged(null);
                break;
        }
    }
    /**
     * Runs on the io scheduler. It looks up the directory item by its numeric id and converts it
     * to a Contact, or returns null when there is no such item.
     */
    private Contact getLdapContact(String contactId) {
        LdapContactDataObject dirItem = BriaGraph.INSTANCE.getLdapModule().getDirectoryContactItem(Integer.valueOf(contactId));
        return dirItem != null ? LdapContactDataConversion.getDirectoryContact(dirItem) : null;
    }

    /**
     * Common end point of every load path. A null contact sends the view up; any other contact
     * triggers a full refresh.
     */
    protected void handleContactChanged(@Nullable Contact contact) {
        mLoading = false;
        mContact = contact;
        if (mContact == null) {
            Log.e(TAG, "contact is null, go up");
            firePresenterEvent(Events.GO_UP);
        } else {
            updateContactData();
        }
    }

    /**
     * CONTACT_UPDATED fires first so the view can show names at once, while photo and phone rows
     * arrive later through their own events.
     */
    protected void updateContactData() {
        firePresenterEvent(Events.CONTACT_UPDATED);
        updateContactPhoto();
        updatePresence();
        updatePhoneNumberHolders();
    }

    protected void updateContactPhoto() {
        // Cleared up front, so a failed or cancelled load leaves no photo from the previous
        // contact.
        mContactPhoto = null;
        if (mContact != null) {
            // The crop runs before switchIfEmpty, so only a real contact photo is cropped to a
            // circle. When the contact has no photo, the default avatar bitmap is used as is.
            // Errors are only logged and PHOTO_UPDATED is not fired.
            mCompositeDisposable.add(mContact.getPhotoAsMaybe(getContext())
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.computation())
                    .map(BitmapUtils.INSTANCE::cropToCircle)
                    .observeOn(Schedulers.io())
                    .switchIfEmpty(Maybe.fromCallable(() -> ((BitmapDrawable) AndroidUtils.getDrawable(getContext(), R.drawable.default_avatar)).getBitmap()))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            contactPhoto -> {
                                Log.d(TAG, "Photo loaded successfully");
                                mContactPhoto = contactPhoto;
                                firePresenterEvent(Events.PHOTO_UPDATED);
                            },
                            throwable -> Log.d(TAG, "Load photo failed", throwable)));
        }
    }

    protected void updatePresence() {
        mContactPresence = null;
        if (mContact != null) {
            // Presence comes only from a SIP buddy linked to the contact id. Other contacts keep a
            // null presence, which makes getPresenceNote return an empty string and
            // getPresenceIcon return null.
            Optional<SipBuddy> oSipBuddy = mControllers.buddy.getSipBuddyByContactId(mContact.getId());
            if (oSipBuddy.getHasValue()) {
                SipBuddy sipBuddy = oSipBuddy.getValue();
                mContactPresence = sipBuddy.getPresence();
            }
        }
        // Fired even when no buddy was found, so the view can clear a stale presence.
        firePresenterEvent(Events.PRESENCE_UPDATED);
    }

    protected void updatePhoneNumberHolders() {
        // The list is cleared on the calling thread, built on the computation scheduler and
        // filled on the main thread.
        // PHONE_NUMBERS_UPDATED fires on both success and failure, so the view always refreshes.
        mPhoneNumberHolders.clear();
        // The contact is captured before the background work starts. The success handler compares
        // it to mContact and drops the rows if a newer contact has replaced it in the meantime.
        final Contact contact = mContact;
        final List<PhoneNumberHolder> holders = new ArrayList<>();
        mCompositeDisposable.add(Completable.fromAction(() -> {
            if (contact != null) {
                boolean showUriDomain = mControllers.settings.getBool(ESetting.ShowUriDomain);
                for (PhoneNumber phone : contact.getAllPhoneNumbers()) {
                    // A number that formats as empty still gets a row, with empty type and number,
                    // to keep row positions aligned with getAllPhoneNumbers for phoneSelected.
                    PhoneNumberHolder phoneNumberHolder = new PhoneNumberHolder();
                    String formattedNumber = phone.getNumber(showUriDomain);
                    if (!TextUtils.isEmpty(formattedNumber)) {
                        phoneNumberHolder.type = phone.getSubTypeString(getContext());
                        phoneNumberHolder.number = formattedNumber;
                    }
                    holders.add(phoneNumberHolder);
                }
            }
        })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        () -> {
                            if (contact == mContact) {
                                mPhoneNumberHolders.clear();
                                mPhoneNumberHolders.addAll(holders);
                            }
                            firePresenterEvent(Events.PHONE_NUMBERS_UPDATED);
                        },
                        throwable -> {
                            Log.e(TAG, "updatePhoneNumberHolders failed", throwable);
                            firePresenterEvent(Events.PHONE_NUMBERS_UPDATED);
                        }));
    }

    public @Nullable
    String getDisplayName() {
        return mContact != null ? mContact.getDisplayName() : null;
    }

    public @Nullable
    String getNickname() {
        return mContact != null ? mContact.getNickname() : null;
    }

    public @Nullable
    String getCompany() {
        return mContact != null ? mContact.getCompany() : null;
    }

    public @Nullable
    Bitmap getContactPhoto() {
        return mContactPhoto;
    }

    public @NonNull
    List<PhoneNumberHolder> getPhoneNumberHolders() {
        return mPhoneNumberHolders;
    }

    public @Nullable
    String getEmail() {
        // getHomeEmailAddress never returns null here, so a missing contact gives the empty string
        // rather than a crash.
        return getHomeEmailAddress().getEmail();
    }

    /**
     * Returns the first HOME address. If there is none, it adds an empty HOME entry through
     * getEmails() and calls itself again to return that entry. With no contact, it returns a
     * detached address with an empty email.
     */
    private ContactEmailAddressData getHomeEmailAddress() {
        if (mContact != null) {
            for (ContactEmailAddressData email : mContact.getEmails()) {
                if (email.getType() == ContactEmailAddressData.Type.HOME) {
                    return email;
                }
            }

            //in case we don't have any HOME email then create new and check again
            mContact.getEmails().add(new ContactEmailAddressData("", ContactEmailAddressData.Type.HOME));
            return getHomeEmailAddress();
        } else {
            return new ContactEmailAddressData("");
        }
    }

    public @NonNull
    String getPresenceNote() {
        return mContactPresence != null ? mContactPresence.getPresenceNote(getContext()) : "";
    }

    public @Nullable
    Drawable getPresenceIcon() {
        return mContactPresence != null ? mContactPresence.getStatus().getIcon(getContext()) : null;
    }

    public boolean isSendImButtonVisible() {
        return isBuddy();
    }

    public boolean isSendMailButtonVisible() {
        // Because a missing HOME address is added as an empty entry, this is false both when the
        // contact has no home email and when there is no contact.
        return !TextUtils.isEmpty(getHomeEmailAddress().getEmail());
    }

    public boolean isDividerVisible() {
        // The divider appears when there is a SIP address or at least one phone row. The result
        // depends on updatePhoneNumberHolders having finished.
        return mContact != null && (!TextUtils.isEmpty(mContact.getSipAddress()) || !mPhoneNumberHolders.isEmpty());
    }

    public boolean isRemoteContact() {
        return (mContact != null && mContact.getType() == Contact.Type.LDAP);
    }

    public boolean isLoading() {
        return mLoading;
    }

    public boolean shouldDisplayEditContactMenu() {
        return mContact != null && mContact.getType() != Contact.Type.LDAP;
    }

    public boolean shouldDisplayDeleteContactMenu() {
        return mContact != null && mContact.getType() != Contact.Type.LDAP;
    }

    public boolean canDisplayFavoriteToggle() {
        // Depends on the phone rows, so the toggle stays hidden until PHONE_NUMBERS_UPDATED has
        // filled the list.
        return mContact != null && mContact.getType() != Contact.Type.LDAP && !mPhoneNumberHolders.isEmpty();
    }

    public boolean isFavorite() {
        // Favorites are keyed by the contact's integer id, and toggleFavorite uses the same key.
        return (mContact != null) && BriaGraph.INSTANCE.getFavoritesApi().getFavorite(mContact.getIntId()) != null;
    }

    public void toggleFavorite() {
        if (mContact == null) {
            return;
        }

        FavoriteDataItem favorite = BriaGraph.INSTANCE.getFavoritesApi().getFavorite(mContact.getIntId());
        if (favorite == null) {
            // A null or empty display name is stored as an empty string.
            String name = TextUtils.isEmpty(mContact.getDisplayName()) ? "" : mContact.getDisplayName();
            FavoriteDataItem newFavorite = FavoriteDataItem.builder(mContact.getIntId(), name)
                    .setImageUri(mContact.getPhotoUri())
                    .build();

            // A failed add shows a short message, while a successful add shows a long one. A
            // successful remove shows nothing.
            if (!BriaGraph.INSTANCE.getFavoritesApi().addFavorite(newFavorite)) {
                firePresenterEvent(Events.SHOW_INFO_SHORT, getString(R.string.tFavoriteAddFailed));
            } else {
                firePresenterEvent(Events.SHOW_INFO_LONG, getString(R.string.tFavoriteAddSuccess));
            }
        } else {
            if (!BriaGraph.INSTANCE.getFavoritesApi().removeFavorite(favorite)) {
                firePresenterEvent(Events.SHOW_INFO_SHORT, getString(R.string.tFavoriteRemoveFailed));
            }
        }
    }

    public void sendEmail() {
        // A null address is normalised to an empty string, so the mailto intent is still built and
        // the mail app opens with no recipient.
        String emailAddress = getEmail();
        if (emailAddress == null) {
            emailAddress = "";
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.fromParts("mailto", emailAddress, null));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});

        firePresenterEvent(Events.START_EMAIL_ACTIVITY, intent);
    }

    public void sendIm() {
        if (mContact == null) {
            return;
        }

        // The same buddy check as isBuddy. The debug crash flags a call made while the IM button
        // should be hidden.
        Optional<SipBuddy> oSipBuddy = mControllers.buddy.getSipBuddyByContactId(mContact.getId());
        if (!oSipBuddy.getHasValue()) {
            CrashInDebug.with(TAG, "Not a buddy: " + mContact.getId());
            return;
        }

        // Picks the first account that is both an active SIP and an active IM account and whose
        // Domain setting, parsed as a server, equals the server in the buddy's key. With no such
        // account, a message is shown instead of opening the conversation.
        final Account account = ListUtils.firstOrNull(
                mControllers.accounts.getAccounts(AndFilter.get(AccountsFilter.ACTIVE_SIP, AccountsFilter.ACTIVE_IM)),
                src -> oSipBuddy.getValue().getKey().getServer().equals(Server.Companion.tryCreateFromString(src.getStr(EAccountSetting.Domain))));

        if (account != null) {
            showImScreenWithData();
        } else {
            firePresenterEvent(Events.SHOW_INFO_LONG, getString(R.string.tNoAccountActive));
            Log.d(TAG, "unable to send message, account is not registered");
        }
    }

    protected boolean isBuddy() {
        return mContact != null && mControllers.buddy.getSipBuddyByContactId(mContact.getId()).getHasValue();
    }

    protected void showImScreenWithData() {
        if (mContact == null) {
            CrashInDebug.with(TAG, "No contact.");
            return;
        }

        // The buddy is looked up again rather than passed in, so this method can also be called on
        // its own.
        Optional<SipBuddy> oSipBuddy = mControllers.buddy.getSipBuddyByContactId(mContact.getId());
        if (!oSipBuddy.getHasValue()) {
            CrashInDebug.with(TAG, "Not a buddy: " + mContact.getId());
            return;
        }

        ArrayList<String> buddyIds = new ArrayList<>();
        // The conversation is addressed by the buddy's unique identifier, not by the contact id.
        buddyIds.add(oSipBuddy.getValue().getUniqueIdentifier());

        Bundle outBundle = new Bundle(2);
        outBundle.putInt("CONVERSATION_TYPE", 2);
        Log.d(TAG, "Conversation type: " + outBundle.getInt("CONVERSATION_TYPE"));
        outBundle.putStringArrayList("BUDDY_IDS", buddyIds);

        firePresenterEvent(Events.SHOW_IM_CONVERSATION, outBundle);
    }

    //******************************* Buddy Observer *******************************
    @Override
    public void onBuddyListUpdated() {
        //try to close self if sip buddy was moved/removed
        if (mContactFilterType == GlobalConstants.EContactsFilterType.BUDDIES && mContact != null && !mControllers.buddy.getSipBuddyByContactId(mContact.getId()).getHasValue()) {
            // Only buddy screens close here. A local or LDAP contact stays open even if its buddy
            // entry disappears.
            firePresenterEvent(Events.GO_UP);
        }
    }

    @Override
    public void onBuddyPresenceChanged(Buddy buddy) {
        // Other buddies' presence changes are ignored. Only a SipBuddy linked to the shown contact
        // id triggers a refresh.
        if (mContact != null
                && buddy instanceof SipBuddy
                && TextUtils.equals(((SipBuddy) buddy).getContactId(), mContact.getId())) {
            updatePresence();
        }
    }

    /**
     * This will export the current state to the provided {@link Bundle}
     *
     * @param toBundle optional existed Bundle, if null new Bundle will be created
     * @return updated/created Bundle
     */
    public @NonNull
    Bundle getCurrentContactInfo(@Nullable Bundle toBundle) {
        Bundle bundle = toBundle != null ? toBundle : new Bundle();
        if (mContact != null) {
            // These are the keys validBundle checks, so the bundle can be fed back to start to
            // reload the same contact. With no contact, the bundle is returned without them.
            bundle.putSerializable("CONTACT_TYPE", mContactFilterType);
            bundle.putString("CONTACT_ID", mContact.getId());
            if (mContactFilterType == GlobalConstants.EContactsFilterType.BUDDIES) {
                // Only buddy contacts get a sub type.
                bundle.putString("CONTACT_SUB_TYPE", "SIP");
            }
        }
        return bundle;
    }

    public @NonNull
    Bundle getEditContactBundle() {
        // With no contact, the bundle holds only SCREEN_ACTION.
        Bundle outBundle = getCurrentContactInfo(null);
        // explicitly mark the screen action as edit
        outBundle.putString("SCREEN_ACTION", "ACTION_EDIT");

        return outBundle;
    }

    public void handleDeleteContact() {
        if (mContact != null) {
            // Only a toast reports the result. With no contact loaded, the screen is closed
            // instead.
            mCompositeDisposable.add(BriaGraph.INSTANCE.getContactsApi().removeContact(mContact.getId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> firePresenterEvent(Events.SHOW_INFO_LONG, getString(R.string.tContactDeleted)),
                            throwable -> firePresenterEvent(Events.SHOW_INFO_LONG, getString(R.string.tCannotDeleteContact))));
        } else {
            firePresenterEvent(Events.GO_UP);
        }
    }

    public void phoneSelected(int position) {
        if (mContact == null)
            return;

        // position indexes this list directly. That works because mPhoneNumberHolders has one row
        // per entry in the same order, and out-of-range positions are ignored.
        List<PhoneNumber> phoneNumbers = mContact.getAllPhoneNumbers();
        if (position >= 0 && position < phoneNumbers.size()) {
            PhoneNumber phone = phoneNumbers.get(position);
            if (phone.getSubType() == -555) {
                // numbers of this sub type are not dialed
                return;
            }

            // Unless native dialer fallback is on, dialing needs either a registered primary
            // account or an enabled SMS API account. Otherwise only a message is shown.
            Account selectedAccount = mControllers.accounts.getPrimaryAccount();
            if (!mControllers.settings.getBool(ESetting.FeatureNativeDialerFallback)
                    && (selectedAccount == null || selectedAccount.getState() != ERegistrationState.Registered) && !isSmsApiAccountPresent()) {
                firePresenterEvent(Events.SHOW_INFO_LONG, getString(R.string.tNoActiveAccount));
            } else {
                AutoCallOrPrompt callBehavior = callDecisionHandler(selectedAccount, phone, mContact);
                switch (callBehavior) {
                    case CALL_RESULT_AUTO_CALL:
                        // The call was already placed inside callDecisionHandler, so nothing is
                        // left to do.
                        break;
                    case CALL_RESULT_PROMPT:
                        Bundle outBundle = new Bundle(4);

                        // A missing primary account is sent to the chooser as id -1.
                        int selectedAccountId = selectedAccount != null ? selectedAccount.getId() : -1;
                        outBundle.putInt("KEY_SELECTED_ACCOUNT", selectedAccountId);
                        outBundle.putSerializable("KEY_CONTACT_TYPE", mContact.getType());
                        outBundle.putString("KEY_CONTACT_NAME", mContact.getDisplayName());
                        outBundle.putParcelable("KEY_PHONE_NUMBER", phone);

                        firePresenterEvent(Events.PHONE_SELECT, outBundle);
                        break;
                    case CALL_RESULT_CONFIRM:
                        Bundle dialBundle = new Bundle(1);
                        // The dialer receives the number as stored, without the sanitising that
                        // callDecisionHandler applies.
                        String number = phone != null ? phone.getNumber() : "";
                        dialBundle.putString("KEY_DIAL_NUMBER", number);
                        firePresenterEvent(Events.SHOW_DIALER, dialBundle);
                        break;
                    case CALL_RESULT_ERROR:
                        // The error text comes from the phone controller's last error, set by the
                        // failed call or callVideo attempt.
                        firePresenterEvent(Events.SHOW_INFO_LONG, mControllers.phone.getLastError().getDescription());
                        break;
                }
            }
        }
    }

    private boolean isSmsApiAccountPresent() {
        // Only the first enabled SMS API account is checked for the IsSMS flag, and the global Sms
        // setting must also be on.
        List<Account> accs = mControllers.accounts.getAccounts(account -> account.getType() == EAccountType.SmsApi && account.isEnabled());
        return accs.size() > 0 && accs.get(0).getBool(EAccountSetting.IsSMS) && mControllers.settings.getBool(ESetting.Sms);
    }

    /**
     * The outcome of callDecisionHandler, used by phoneSelected to decide what to show after a
     * number is tapped.
     */
    private enum AutoCallOrPrompt {
        CALL_RESULT_AUTO_CALL,
        CALL_RESULT_ERROR,
        CALL_RESULT_PROMPT,
        CALL_RESULT_CONFIRM
    }

    /**
     * May place the call itself, and returns the outcome so phoneSelected knows what to show next.
     * A null number gives CALL_RESULT_ERROR.
     */
    private AutoCallOrPrompt callDecisionHandler(@Nullable Account account, @Nullable PhoneNumber phoneNumber, @NonNull Contact contact) {
        if (phoneNumber == null) {
            return AutoCallOrPrompt.CALL_RESULT_ERROR;
        }
        String number = phoneNumber.getNumber();
        // Numbers are sanitized unless the number is a softphone or the main type is a SIP or custom IM
        // address; those are dialed exactly as stored.
        if (phoneNumber.getSubType() != PhoneNumber.SUB_TYPE_SOFTPHONE
                && phoneNumber.getMainType() != PhoneNumber.MainType.SIP_ADDRESS
                && phoneNumber.getMainType() != PhoneNumber.MainType.IM_CUSTOM) {
            // SIP and IM addresses are left unsanitized
            number = Validator.getSanitizedPhoneNumber(number);
        }

        // Auto-call needs single-touch calling on, no active custom prefix, no ongoing call on
        // this account and no SMS option. When any of these fails, the method falls through to
        // PROMPT.
        boolean autoCallFeature = mControllers.settings.getBool(ESetting.SingleTouchtoCall);
        boolean customPrefixFeature = mControllers.settings.getBool(ESetting.FeatureCustomPrefixCalling);
        boolean isPrefixActive = customPrefixFeature && mControllers.settings.getBool(ESetting.CustomPrefixCallingEnabled);

        EGuiVisibility transferCallVisibility = ClientConfig.get().getGuiVisibility(EGuiElement.CallControlTransfer);
        boolean canTransfer = transferCallVisibility != EGuiVisibility.Hidden;
        // An ongoing call counts only when there is exactly one call, the phone is in a call, the
        // transfer control is not hidden, and that call's account nickname matches the selected
        // account. A null account never counts as an ongoing call.
        boolean hasOngoingCall = account != null
                && mControllers.phone.getCallCount() == 1
                && mControllers.phone.getPhoneState() == IPhoneCtrlEvents.EPhoneState.eInCall
                && canTransfer
                && mControllers.phone.getCallListCopy().get(0).getAccountNickname().equals(account.getNickname());

        // 1 when the selected account is an SMS account and SMS is enabled globally, otherwise 0.
        int isSMS = account != null && account.getBool(EAccountSetting.IsSMS) && mControllers.settings.getBool(ESetting.Sms) ? 1 : 0;

        List<Account> accs = mControllers.accounts.getAccounts(new IAccountsFilter() {
            @Override
            public boolean pass(@NonNull Account acc) {
                // Unlike isSmsApiAccountPresent, this filter does not check whether the SMS API
                // account is enabled.
                return acc.getType() == EAccountType.SmsApi && acc.getBool(EAccountSetting.IsSMS);
            }
        });

        boolean smsApiAvailable = mControllers.settings.getBool(ESetting.FeatureSMSApi) && accs.size() > 0;

        boolean hasSMSAccount = isSMS == 1 || smsApiAvailable;
        // A null account counts as single, so without a selected account an auto call goes out
        // with an empty nickname.
        boolean singleSipAccount = account == null || mControllers.accounts.getAccounts(AccountsFilter.ACTIVE_SIP).size() == 1;
        boolean isVideoEnabled = account != null && mControllers.video.isVideoEnabled(account);
        boolean offerVideo = isVideoEnabled && account.getBool(EAccountSetting.AlwaysOfferVideo);
        boolean promptForVideo = isVideoEnabled && !account.getBool(EAccountSetting.AlwaysOfferVideo);
        boolean confirmDialing = mControllers.settings.getBool(ESetting.FeatureConfirmDialing);

        // Example: auto-call on, no prefix, no call, no SMS, video enabled, AlwaysOfferVideo off
        // gives PROMPT. With AlwaysOfferVideo on, a video call is placed. With video off, one
        // active SIP account and confirm-dialing on, the result is CONFIRM.
        boolean autoCall = autoCallFeature && !isPrefixActive && !hasOngoingCall && !hasSMSAccount;

        if (autoCall) {
            String nick = (account != null) ? account.getNickname() : "";
            if (offerVideo) {
                return mControllers.phone.callVideo(number, nick, contact.getDisplayName())
                        ? AutoCallOrPrompt.CALL_RESULT_AUTO_CALL : AutoCallOrPrompt.CALL_RESULT_ERROR;
            } else if (promptForVideo) {
                return AutoCallOrPrompt.CALL_RESULT_PROMPT;
            } else if (singleSipAccount) {
                if (confirmDialing) {
                    return AutoCallOrPrompt.CALL_RESULT_CONFIRM;
                } else {
                    return mControllers.phone.call(number, nick, contact.getDisplayName(), CallData.ECallType.Generic)
                            ? AutoCallOrPrompt.CALL_RESULT_AUTO_CALL : AutoCallOrPrompt.CALL_RESULT_ERROR;
                }
            }
        }

        // Reached when auto-call is off, or when more than one active SIP account exists and video
        // is not involved, so the user chooses how to call.
        return AutoCallOrPrompt.CALL_RESULT_PROMPT;
    }

	/************************** Events *********************************/
    public enum Events implements IPresenterEventTypeEnum {
        /**
         * Events the presenter fires for the view. Some carry a payload: a message string, an
         * Intent or a Bundle.
         */
        SHOW_INFO_SHORT,
        SHOW_INFO_LONG,
        START_EMAIL_ACTIVITY,
        CONTACT_UPDATED,
        PHOTO_UPDATED,
        PRESENCE_UPDATED,
        PHONE_NUMBERS_UPDATED,
        PHONE_SELECT,
        SHOW_IM_CONVERSATION,
        SHOW_DIALER,
        GO_UP,
        CALL_ENDED
    }

    /**
     * One row of the phone list. Both fields default to empty strings, so rows for numbers that
     * format as empty show blank text.
     */
    public static class PhoneNumberHolder {
        public String type = "";
        public String number = "";
    }
}
