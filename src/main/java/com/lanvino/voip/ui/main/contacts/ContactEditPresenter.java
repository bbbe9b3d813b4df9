/*
 * Drives an add-or-edit contact screen. start reads a Bundle and picks add or edit mode. Add mode
 * builds mContact as a new local contact, a new buddy or an LDAP entry; edit mode fetches it and
 * keeps a copy as mOriginalContact. The UI edits the contact through the update* setters and an
 * index-based phone list, mCurrentPhoneNumbers, which setCurrentPhonesToContact writes back into
 * the contact before validating, comparing or saving. Softphone edits keep the contact's presence
 * extension in step through changeSoftphone and updatePresenceExtension. Results reach the view
 * only as firePresenterEvent calls with an Events value, while photo loading, saving and
 * permission handling run asynchronously and are torn down in onDestroy.
 */
package com.lanvino.voip.ui.main.contacts;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.contacts.ldap.LdapContactDataConversion;
import com.lanvino.common.controller.contacts.ldap.LdapContactDataObject;
import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.controller.contacts.local.data.ContactEmailAddressData;
import com.lanvino.common.controller.contacts.local.data.PhoneNumber;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.license.features.EFeature;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.BitmapUtils;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SipAddressUtils;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.contacts.EValidationResult;
import com.lanvino.voip.R;

import io.reactivex.Maybe;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ContactEditPresenter extends AbstractPresenter implements IContactEditAvatarHelperObserver {

    private static final String TAG = "ContactEditPresenter";
    /**
     * Request codes used both for permission requests and for activity results.
     * onRequestPermissionsResult and onActivityResult switch on them, and requestPhotoPermission
     * receives them as a short.
     */
    private static final int GET_CONTACT_PHOTO_GALLERY = 210;
    private static final int GET_CONTACT_PHOTO_CAMERA = 211;
    /**
     * Only routed to the avatar helper in onActivityResult; requestPhotoPermission has no branch
     * for it.
     */
    private static final int GET_CONTACT_PHOTO_CAMERA_PREVIEW = 212;

    /**
     * Bundle keys read by validateBundle, actionAdd and prepareContact. The screen action must
     * equal ACTION_ADD or ACTION_EDIT for start to build a contact.
     */
    public static final String KEY_SCREEN_ACTION = "SCREEN_ACTION";
    public static final String KEY_DISPLAY_NAME = "KEY_DISPLAY_NAME";
    public static final String KEY_ACCOUNT_NICKNAME = "ACCOUNT_NICKNAME";
    public static final String KEY_PHONE_TYPE = "PHONE_TYPE";
    public static final String KEY_CONTACT_PHONE_NUMBER = "CONTACT_PHONE_NUMBER";

    public static final String ACTION_ADD = "ACTION_ADD";
    public static final String ACTION_EDIT = "ACTION_EDIT";

    /**
     * Each constant's int is the value stored in, and compared with, a PhoneNumber subtype.
     * SOFTPHONE's -999 is the value every softphone check in this class tests for, and CUSTOM goes
     * with the free-text label set in setCustomSubTypeLabel.
     */
    public enum EPhoneTypes {
        SOFTPHONE(-999),
        HOME(1),
        WORK(3),
        MOBILE(2),
        FAX_HOME(5),
        FAX_WORK(4),
        PAGER(6),
        MAIN(12),
        OTHER(7),
        CUSTOM(0);

        private int value;

        EPhoneTypes(int value) {
            this.value = value;
        }

    }

    /**
     * Some events carry a payload: SHOW_ERROR and SHOW_INFO carry a message string, PHONE_ADDED
     * the new PhoneNumber, PHONE_REMOVED the removed index, and UPDATE_EXTENSION_BUTTON the
     * extension with domain. The dismiss events and CONTACT_SAVED carry the Bundle from
     * getContactsData, or nothing when start or prepareContact dismisses.
     */
    public enum Events implements IPresenterEventTypeEnum{
        SHOW_ERROR,
        SHOW_INFO,
        CONTACT_SAVED,
        UPDATE_SCREEN,
        PHONE_ADDED,
        PHONE_REMOVED,
        UPDATE_PHONES,
        UPDATE_EXTENSION_BUTTON,
        UPDATE_PHOTO,
        CONTACT_DISMISSED_UP,
        CONTACT_DISMISSED_BACK,
        SHOW_BUDDY_ALREADY_EXISTS_DIALOG,
        SHOW_DISCARD_CHANGES_DIALOG,
        SHOW_GALLERY_OPTIONS,
        SHOW_CAMERA_OPTIONS
    }

    /**
     * Starts as the add title; start replaces it for edit mode and actionAdd sets it per filter
     * type.
     */
    @NonNull
    private String mTitle = getString(R.string.tAddContact);
    /**
     * Read from the CONTACT_TYPE bundle entry. It selects the actionAdd branch and the buddy
     * handling in prepareContact, and keeps its old value when a later bundle lacks the key.
     */
    @Nullable
    private GlobalConstants.EContactsFilterType mFilterType;
    /**
     * Set only from a non-empty KEY_SCREEN_ACTION. isAddMode and isEditMode compare against it, so
     * a later start with a rejected bundle still uses the earlier mode.
     */
    @Nullable
    private String mScreenAction;

    /**
     * Disposed in onDestroy together with mCompositeDisposable.
     */
    @Nullable protected Disposable mContactDisposable;
    /**
     * Collects each photo load and save subscription so onDestroy can cancel any still running.
     */
    @NonNull private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    // data
    @Nullable protected Contact mOriginalContact;
    /**
     * Working contact that every update* setter mutates. mOriginalContact is set only by
     * prepareContact in edit mode and stays null in add mode; isContactChanged compares against it
     * and saveContactChanges uses it to choose between create and update.
     */
    @Nullable protected Contact mContact;
    /**
     * Editable phone rows addressed by the UI's index. Its entries differ from the contact's own
     * lists until setCurrentPhonesToContact copies them back.
     */
    @NonNull protected ArrayList<PhoneNumber> mCurrentPhoneNumbers = new ArrayList<>();

    /**
     * Account chosen from the contact's account id. When set, it limits getExtensionList to its
     * domain and makes an empty extension a validation error for buddies.
     */
    @Nullable private Account mSelectedAccount;
    /**
     * Assigned on the main thread by updateContactPhoto and stays null until the first load
     * completes.
     */
    @Nullable private Bitmap mContactPhoto; // crop of photo for presenter
    private ContactEditAvatarHelper mContactEditAvatarHelper;

    /**
     * Remembers which dismiss key opened the discard dialog, so forceDismissContact fires the
     * matching dismiss event.
     */
    @NonNull private EStates mCurrentState = EStates.INITIAL_STATE;

    private enum EStates {
        INITIAL_STATE,
        DISMISS_DIALOG_UP_KEY,
        DISMISS_DIALOG_BACK_KEY
    }

    /**
     * The avatar helper is built with the presenter's context before onCreate attaches this
     * presenter as its observer.
     */
    public ContactEditPresenter() {
        mContactEditAvatarHelper = new ContactEditAvatarHelper(getContext());
    }

    @Override
    @MainThread
    public void onCreate() {
        super.onCreate();
        // The attachment lets the helper deliver a cropped image through onContactImageSelected
        // after onActivityResult forwards a photo result.
        mContactEditAvatarHelper.getObservable().attachWeakObserver(this);
    }

    @Override
    @MainThread
    public void onDestroy() {
        super.onDestroy();
        // Detaches first so no image callback arrives after the subscriptions below are disposed.
        mContactEditAvatarHelper.getObservable().detachObserver(this);
        dispose(mContactDisposable);
        dispose(mCompositeDisposable);
    }

    protected void setTitle(@NonNull String title){
        mTitle = title;
    }

    @NonNull
    public String getTitle(){
        return mTitle;
    }

    /**
     * Returns true only for a fresh, non-empty bundle with a screen action, and as a side effect
     * stores the action and filter type and clears the per-contact state. A bundle flagged with
     * KEY_SAVED_STATE is rejected, so start keeps the contact it already has instead of rebuilding
     * it.
     */
    protected boolean validateBundle(@Nullable Bundle state){

        if(state == null || state.isEmpty() || state.getBoolean("KEY_SAVED_STATE", false)){
            return false;
        }

        String action = state.getString(KEY_SCREEN_ACTION);
        Log.d(TAG, "validateBundle: action: " + action);
        if(TextUtils.isEmpty(action)){
            return false;
        }else{
            mScreenAction = action;
        }

        if(state.containsKey("CONTACT_TYPE")){
            mFilterType = (GlobalConstants.EContactsFilterType) state.getSerializable("CONTACT_TYPE");
        }

        // Clears the phone rows, account and original contact so a new bundle does not mix with
        // the previous contact. mContact itself is replaced later by actionAdd or prepareContact.
        mCurrentPhoneNumbers.clear();
        mSelectedAccount = null;
        mOriginalContact = null;

        return true;
    }

    /**
     * A valid bundle rebuilds the contact for the current mode. An invalid one keeps the current
     * state unless the mode has no contact yet, in which case the screen is dismissed. When no
     * action was ever stored, neither mode matches and only UPDATE_SCREEN fires.
     */
    public void start(@Nullable Bundle state){
        if(validateBundle(state)){
            if(isAddMode()){
                actionAdd(state);
            }else if(isEditMode()){
                setTitle(getString(R.string.tContactEditTitle));
                prepareContact(state);
            }
        }else{
            // Add mode relies on mContact and edit mode on mOriginalContact, since only edit mode
            // sets the original.
            if((isAddMode() && mContact == null) || (isEditMode() && mOriginalContact == null)){
                firePresenterEvent(Events.CONTACT_DISMISSED_UP);
                return;
            }
        }
        firePresenterEvent(Events.UPDATE_SCREEN);
    }

    /**
     * Re-runs start, so a configuration change with a saved-state bundle leaves the current edits
     * untouched.
     */
    public void newConfig(@Nullable Bundle state){
        start(state);
    }

    public boolean isEditMode(){
        return ACTION_EDIT.equals(mScreenAction);
    }

    public boolean isAddMode(){
        return ACTION_ADD.equals(mScreenAction);
    }

    /**
     * The display name is rebuilt from both name parts and trimmed. For example, given "Ana" with
     * last name "" gives "Ana".
     */
    public void updateGivenName(@Nullable String givenName){
        if(mContact != null){
            mContact.setFirstName(givenName);
            mContact.setDisplayName(String.format("%s %s", givenName, mContact.getLastName()).trim());
        }
    }

    public void updateFamilyName(@Nullable String surName){
        if(mContact != null){
            mContact.setLastName(surName);
            mContact.setDisplayName(String.format("%s %s", mContact.getFirstName(), surName).trim());
        }
    }

    public void updateCompany(@Nullable String company){
        if(mContact != null){
            mContact.setCompany(company);
        }
    }

    /**
     * A null email is stored as "" on the contact's home entry, which getHomeEmailAddress creates
     * if missing.
     */
    public void updateEmail(@Nullable String email){
        if(mContact != null){
            getHomeEmailAddress().setEmail(email == null ? "" : email);
        }
    }

    /**
     * For a softphone row, changeSoftphone must run before setNumber, because it compares the
     * row's old number with the contact's extension to decide whether the extension follows the
     * edit.
     */
    public void updatePhoneNumber(int index, @Nullable String phoneNumber){

        if(mContact == null){
            return;
        }
        final PhoneNumber subPhone = getPhone(index);
        if(subPhone == null){
            Log.e(TAG, "UpdatePhoneNumber, no number found with index " + index);
            return;
        }

        if(subPhone.getSubType() == EPhoneTypes.SOFTPHONE.value){
            changeSoftphone(subPhone.getNumber(), phoneNumber);
        }
        subPhone.setNumber(phoneNumber);
    }

    /**
     * A row holding a non-numeric value such as "bob@host" cannot become a non-softphone type. An
     * info message is shown and the type stays unchanged.
     */
    public void updatePhoneType(int index, EPhoneTypes type){
        if(mContact == null){
            return;
        }

        final PhoneNumber subPhone = getPhone(index);
        if(subPhone == null){
            Log.e(TAG, "updatePhoneType, no phoneNumber found with index " + index);
            return;
        }

        final String currentNumber = subPhone.getNumber();
        if(type != EPhoneTypes.SOFTPHONE && !TextUtils.isEmpty(currentNumber) && !Validator.isNumeric(currentNumber)){
            firePresenterEvent(Events.SHOW_INFO, getString(R.string.tMessageErrorUpdatePhoneType));
            return;
        }

        // Leaving the softphone type clears the contact's extension when that extension came from
        // this row.
        if(subPhone.getSubType() == EPhoneTypes.SOFTPHONE.value &&
                type != EPhoneTypes.SOFTPHONE){
            changeSoftphone(subPhone.getNumber(), null);
        }
        subPhone.setSubType(type.value);
    }

    /**
     * Buddies get a new softphone row and other contacts a mobile row, both with an empty number;
     * the view learns about it through PHONE_ADDED.
     */
    public void addPhone(){
        final int subType = mContact != null && mContact.isBuddy() ? EPhoneTypes.SOFTPHONE.value : EPhoneTypes.MOBILE.value;
        final PhoneNumber phoneNumber = addPhone("", subType);

        if(phoneNumber != null){
            firePresenterEvent(Events.PHONE_ADDED, phoneNumber);
        }
    }

    /**
     * A null number adds nothing and returns null. actionAdd relies on this when the bundle
     * carries no phone number.
     */
    @Nullable
    private PhoneNumber addPhone(@Nullable String phoneNumber, int type){
        if(phoneNumber != null){
            PhoneNumber subPhone = new PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, type, phoneNumber);
            mCurrentPhoneNumbers.add(subPhone);
            return subPhone;
        }
        return null;
    }

    /**
     * A removed softphone first clears the contact's extension if it was derived from that number.
     * Then the row is removed and PHONE_REMOVED carries the index.
     */
    public void removePhone(int index){
        PhoneNumber subPhone = getPhone(index);
        if(subPhone != null && subPhone.getSubType() == EPhoneTypes.SOFTPHONE.value){
            changeSoftphone(subPhone.getNumber(), null);
        }

        mCurrentPhoneNumbers.remove(index);
        firePresenterEvent(Events.PHONE_REMOVED, index);
    }

    /**
     * An out-of-range index fires a generic SHOW_ERROR and returns null, so any index-based caller
     * also produces that event.
     */
    @Nullable
    public PhoneNumber getPhone(int index){
        if(index < 0 || mCurrentPhoneNumbers.size() <= index){
            firePresenterEvent(Events.SHOW_ERROR, getString(R.string.tUnknownError));
            return null;
        }
        return mCurrentPhoneNumbers.get(index);
    }

    private void changeSoftphone(@Nullable String extension, @Nullable String newNumber){

        if(mContact == null){
            return;
        }

        String allExtension = mContact.getExtensionWithDomain();

        if(TextUtils.isEmpty(allExtension)){
            return;
        }

        String domain = "";
        // Trailing '@' characters are trimmed, so "100@" becomes "100" with no domain before the
        // split below.
        if(allExtension.lastIndexOf("@") == allExtension.length() - 1){
            allExtension = trimEnd(allExtension, '@');
        }
        if(allExtension.contains("@")){
            String[] array = allExtension.split("@");
            allExtension = array[0];
            domain = array[1];
        }
        // A domain in the new number wins over the old one; "200@" splits to one element and keeps
        // the old domain.
        if(newNumber != null && newNumber.contains("@")){
            String[] array = newNumber.split("@");
            if(array.length > 1){
                domain = array[1];
            }
        }

        // contact_extension != removed_softphone number
        String oldExt = "";
        if(extension != null){
            oldExt = SipAddressUtils.removeDomain(extension.trim());
        }
        // The extension belongs to a different softphone, so the edit must not touch it.
        if(!allExtension.equals(oldExt)){
            return;
        }

        // A null number (removal or type change) or one ending in '@' clears both the domain and
        // the extension.
        if(newNumber == null || newNumber.endsWith("@")){
            mContact.setDomain("");
            mContact.setExtension("");
        }else{
            mContact.setDomain(domain);
            mContact.setExtension(SipAddressUtils.removeDomain(newNumber.trim()));
        }

        // Also re-runs account resolution and notifies the view through UPDATE_EXTENSION_BUTTON.
        updatePresenceExtension(mContact.getExtensionWithDomain());
    }

    /**
     * Strips every trailing copy of find after trimming whitespace: "abc@@ " becomes "abc", and a
     * string made only of find becomes "". Callers pass a string whose last character is find, so
     * the first charAt is in range.
     */
    private String trimEnd(@NonNull String str, char find) {
        str = str.trim();
        int newLetterPos = str.length() - 1;
        while (str.charAt(newLetterPos) == find) {
            if (--newLetterPos < 0){
                return "";
            }
        }
        return str.substring(0, ++newLetterPos).trim();
    }

    /**
     * Rebuilds the contact's phones, softphones and SIP address from mCurrentPhoneNumbers,
     * skipping empty numbers. Phone-number rows that are softphones go to softphones or to the SIP
     * address, other phone-number rows go to phones, IM_CUSTOM softphones go to softphones, and
     * any other row is dropped.
     */
    protected void setCurrentPhonesToContact(){
        if(mContact == null){
            return;
        }

        mContact.getPhones().clear();
        mContact.getSoftphones().clear();
        mContact.setSipAddress("");

        for(PhoneNumber item : mCurrentPhoneNumbers){
            if(TextUtils.isEmpty(item.getNumber())){
                continue;
            }else if(item.getMainType() == PhoneNumber.MainType.PHONE_NUMBER){
                if(item.getSubType() == EPhoneTypes.SOFTPHONE.value){
                    // Rows flagged as the stored SIP address go back to that field. If several are
                    // flagged, the last one wins.
                    if(item.sipNumberStoredInAndroid){
                        mContact.setSipAddress(item.getNumber());
                    }else{
                        mContact.getSoftphones().add(item);
                    }
                }else{
                    mContact.getPhones().add(item);
                }
            }else if(item.getMainType() == PhoneNumber.MainType.IM_CUSTOM &&
                    item.getSubType() == EPhoneTypes.SOFTPHONE.value){
                // IM_CUSTOM rows survive only when typed as softphone; other IM_CUSTOM rows are
                // not written back.
                mContact.getSoftphones().add(item);
            }
        }
    }

    /**
     * The inverse of setCurrentPhonesToContact. It fills the editable list with new PhoneNumber
     * objects built from the contact's phones, then its softphones, then a flagged row for a
     * non-empty SIP address, so edits to the list do not touch the contact until it is synced.
     */
    protected void clonePhonesFromContact(){
        if(mContact == null){
            return;
        }

        mCurrentPhoneNumbers.clear();

        for(PhoneNumber item : mContact.getPhones()){
            mCurrentPhoneNumbers.add(new PhoneNumber(item));
        }
        for(PhoneNumber item : mContact.getSoftphones()){
            mCurrentPhoneNumbers.add(new PhoneNumber(item));
        }
        // The sipNumberStoredInAndroid flag makes setCurrentPhonesToContact write this row back to
        // the SIP address rather than to softphones.
        if(!TextUtils.isEmpty(mContact.getSipAddress())){
            PhoneNumber subPhone = new PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, EPhoneTypes.SOFTPHONE.value, mContact.getSipAddress());
            subPhone.sipNumberStoredInAndroid = true;
            mCurrentPhoneNumbers.add(subPhone);
        }
    }

    /**
     * Applies an extension typed by the user or derived from a softphone, updating the extension,
     * domain and account, and always ends by firing UPDATE_EXTENSION_BUTTON with the resulting
     * value.
     */
    public void updatePresenceExtension(@Nullable String extension){
        if(mContact == null){
            return;
        }
        // Lookup by the contact's current account id; null when the contact has no account yet.
        Account account = mControllers.accounts.getAccountByNickname(mContact.getAccountId());

        //if extension is provided with address
        if(!TextUtils.isEmpty(extension)){
            if(extension.contains("@")) {
                String[] split = extension.split("@");
                // String.split drops trailing empty parts, so "100@" gives ["100"] and keeps the
                // old domain, while "@a.com" gives ["", "a.com"] and sets an empty extension with
                // domain "a.com".
                if (split.length >= 1) {
                    mContact.setExtension(split[0]);
                    if (split.length > 1) {
                        final String domain = split[1];
                        if (!TextUtils.isEmpty(domain)) {
                            mContact.setDomain(domain);

                            // Without an existing account, the account is picked from the domain
                            // by getBestAccount4Buddy, which may return null.
                            if (account == null) {
                                account = getBestAccount4Buddy(domain);
                            }
                            if (account != null) {
                                mContact.setAccount(account.getNickname());
                            }
                        }
                    }
                }
            }else {
                mContact.setExtension(extension);
            }
        }else{
            // Clearing is the default. For a buddy with an account, the extension is then restored
            // from the first phone-number softphone.
            mContact.setExtension("");
            if(mContact.isBuddy() && account != null){
                //user is trying to delete extension, restore it to be the same as softphone number
                PhoneNumber softphoneNumber = null;
                // Reads the contact's softphone list, which reflects the last
                // setCurrentPhonesToContact call, not any unsynced rows.
                for(PhoneNumber item : mContact.getSoftphones()){
                    if(item.getMainType() == PhoneNumber.MainType.PHONE_NUMBER &&
                            item.getSubType() == EPhoneTypes.SOFTPHONE.value){
                        softphoneNumber = item;
                        break;
                    }
                }
                if(softphoneNumber != null){
                    mContact.setDomain(account.getStr(EAccountSetting.Domain));
                    mContact.setAccount(account.getNickname());
                    mContact.setExtension(softphoneNumber.getNumber());
                }
            }
        }

        firePresenterEvent(Events.UPDATE_EXTENSION_BUTTON, mContact.getExtensionWithDomain());
    }

    public boolean hasSoftPhoneType(){
        return mControllers.settings.getBool(ESetting.HaveSoftphoneType);
    }

    @Nullable
    public Bitmap getContactPhoto(){
        return mContactPhoto;
    }

    public boolean isRemovePhotoVisible(){
        return mContact != null && mContact.hasPhoto();
    }

    /**
     * Returns false when either the build check or the data-leakage policy check holds.
     */
    public boolean isGalleryCameraEnabled(){
        return !Utils.Build.isGoodDynamicsBuild(getContext()) && !MdmUtils.isDataLeakagePolicyEnforced();
    }

    public Uri getImageCaptureUri() {
        return mContactEditAvatarHelper.getImageCaptureUri();
    }

    /**
     * The steps run in a fixed order: validate, which also syncs the phone rows; dismiss without
     * saving when nothing changed; ask before overwriting an existing buddy; then save. After
     * SHOW_BUDDY_ALREADY_EXISTS_DIALOG, the view calls this again with buddyConfirmed true to skip
     * that check.
     */
    public void handleSaveContact(boolean buddyConfirmed){

        if(mContact == null){
            return;
        }

        final EValidationResult validationResult = validateData();
        if(validationResult != EValidationResult.OK){
            firePresenterEvent(Events.SHOW_ERROR, getString(getValidationErrorMessage(validationResult)));
            return;
        }

        // With no changes, the screen closes through CONTACT_DISMISSED_UP instead of writing to
        // the store.
        if(!isContactChanged()){
            firePresenterEvent(Events.CONTACT_DISMISSED_UP, getContactsData());
            return;
        }

        if(!buddyConfirmed && isOverridingBuddy()){
            firePresenterEvent(Events.SHOW_BUDDY_ALREADY_EXISTS_DIALOG);
            return;
        }

        saveContactChanges();
    }

    /**
     * Has a side effect: it first copies the phone rows into mContact, so the comparison through
     * Contact.equals sees unsynced phone edits.
     */
    private boolean isContactChanged(){
        setCurrentPhonesToContact();
        return mContact != null && !mContact.equals(mOriginalContact);
    }

    /**
     * Shows the discard dialog when there are changes and records the up key so
     * forceDismissContact can finish with CONTACT_DISMISSED_UP.
     */
    public void handleDismissContactUpKey(){
        if(isContactChanged()){
            mCurrentState = EStates.DISMISS_DIALOG_UP_KEY;
            firePresenterEvent(Events.SHOW_DISCARD_CHANGES_DIALOG);
        }else{
            firePresenterEvent(Events.CONTACT_DISMISSED_UP, getContactsData());
        }
    }

    /**
     * Same as the up-key path, but records the back key and finishes with CONTACT_DISMISSED_BACK.
     */
    public void handleDismissContactBackKey(){
        if(isContactChanged()){
            mCurrentState = EStates.DISMISS_DIALOG_BACK_KEY;
            firePresenterEvent(Events.SHOW_DISCARD_CHANGES_DIALOG);
        }else{
            firePresenterEvent(Events.CONTACT_DISMISSED_BACK, getContactsData());
        }
    }

    /**
     * Called after the discard dialog is confirmed; it resets the state so a second call does
     * nothing. In INITIAL_STATE it fires nothing.
     */
    public void forceDismissContact(){
        if(mCurrentState == EStates.DISMISS_DIALOG_UP_KEY){
            mCurrentState = EStates.INITIAL_STATE;
            firePresenterEvent(Events.CONTACT_DISMISSED_UP, getContactsData());
        }else if(mCurrentState == EStates.DISMISS_DIALOG_BACK_KEY){
            mCurrentState = EStates.INITIAL_STATE;
            firePresenterEvent(Events.CONTACT_DISMISSED_BACK, getContactsData());
        }
    }

    /**
     * A stored contact, or one with a first name, returns the first name. A new contact with only
     * a display name splits it at the first space: "Ana Maria Lopez" gives "Ana" here and "Maria
     * Lopez" in getFamilyName.
     */
    @Nullable
    public String getGivenName(){
        if(mContact != null){
            if(!mContact.getId().isEmpty() || !TextUtils.isEmpty(mContact.getFirstName())){
                return mContact.getFirstName();
            }else{
                if(TextUtils.isEmpty(mContact.getLastName()) && !TextUtils.isEmpty(mContact.getDisplayName())){
                    String[] names = mContact.getDisplayName().split(" ", 2);
                    if(names.length > 0){
                        return names[0];
                    }
                }
            }
        }
        return "";
    }

    /**
     * Mirrors getGivenName and returns the text after the first space, or "" when the display name
     * has no space.
     */
    @Nullable
    public String getFamilyName(){
        if(mContact != null){
            if(!mContact.getId().isEmpty() || !TextUtils.isEmpty(mContact.getLastName())){
                return mContact.getLastName();
            }else{
                if(TextUtils.isEmpty(mContact.getFirstName()) && !TextUtils.isEmpty(mContact.getDisplayName())){
                    String[] names = mContact.getDisplayName().split(" ", 2);
                    if(names.length > 1){
                        return names[1];
                    }
                }
            }
        }
        return "";
    }

    @Nullable
    public String getCompany(){
        return mContact != null ? mContact.getCompany() : "";
    }

    @Nullable
    public String getEmail(){
        //we are interested in home email of contact only
        return getHomeEmailAddress().getEmail();
    }

    /**
     * Returns the contact's first HOME email entry, adding an empty one when none exists. The
     * recursive call then finds the added entry. Without a contact it returns a detached entry, so
     * writes to it are lost.
     */
    private ContactEmailAddressData getHomeEmailAddress(){
        if(mContact != null){
            for(ContactEmailAddressData emailAddress : mContact.getEmails()){
                if(emailAddress.getType() == ContactEmailAddressData.Type.HOME){
                    return emailAddress;
                }
            }

            mContact.getEmails().add(new ContactEmailAddressData("", ContactEmailAddressData.Type.HOME));
            return getHomeEmailAddress();
        }
        return new ContactEmailAddressData("");
    }

    public int getPhoneNumbersCount(){
        return mCurrentPhoneNumbers.size();
    }

    /**
     * An invalid index yields "" through the null branch below, after getPhone has fired
     * SHOW_ERROR.
     */
    @Nullable
    public String getPhoneNumber(int index){
        return getPhoneNumber(getPhone(index));
    }

    @Nullable
    public String getPhoneNumber(PhoneNumber subPhone){
        return subPhone != null ? subPhone.getNumber() : "";
    }

    @NonNull
    public String getPhoneType(int index){
        return getPhoneType(getPhone(index));
    }

    /**
     * An invalid index or null phone gives ""; otherwise PhoneNumber.getSubTypeString supplies the
     * label.
     */
    @NonNull
    public String getPhoneType(PhoneNumber subPhone){           //type can be predefined, custom or SipNumber
        if(subPhone != null){
            return subPhone.getSubTypeString(getContext());
        }
        return "";
    }

    /**
     * Returns false in this class.
     */
    public boolean shouldBePhoneTypeClickable(){
        return false;
    }

    @NonNull
    public String getPresenceExtension(){
        return mContact != null ? mContact.getExtensionWithDomain() : "";
    }

    public ArrayList<String> getSuggestedSoftphones(String textQuery){

        ArrayList<String> suggestions = new ArrayList<>();

        String textQueryDomain = ImpsUtils.getDomainFromAddress(textQuery);
        List<Account> sipAccountsList = mControllers.accounts.getAccounts(AccountsFilter.ACTIVE_SIP);
        for (Account sipAccount : sipAccountsList) {
            String accountDomain = sipAccount.getStr(EAccountSetting.Domain);
            String result = null;

            if(TextUtils.isEmpty(textQueryDomain)){
                if(textQuery.endsWith("@")){
                    result = textQuery + accountDomain;
                }else {
                    result = textQuery + "@" + accountDomain;
                }
            }else if (TextUtils.equals(accountDomain, textQueryDomain)) {
                result = textQuery;
            }

            // Two accounts on the same domain would produce the same string, so contains keeps the
            // list unique.
            if (!TextUtils.isEmpty(result) && !suggestions.contains(result)) {
                suggestions.add(result);
            }
        }

        return suggestions;
    }

    @NonNull
    public ArrayList<String> getExtensionList(){

        ArrayList<String> extensions = new ArrayList<>();

        if(mContact == null){
            return extensions;
        }

        // Syncs the rows first so unsaved softphone edits are offered.
        setCurrentPhonesToContact();

        List<PhoneNumber> softphones = mContact.getSoftphones();

        if(!TextUtils.isEmpty(mContact.getSipAddress())) {
            PhoneNumber subPhone = new PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, EPhoneTypes.SOFTPHONE.value, mContact.getSipAddress());
            subPhone.sipNumberStoredInAndroid = true;
            softphones.add(subPhone);
        }

        for(PhoneNumber softphone : softphones){
            String extension = fixExtension(softphone.getNumber());
            if(TextUtils.isEmpty(extension)){
                continue;
            }

            // Addresses with a domain are not recombined with account domains; they are only
            // checked against the accounts.
            if(extension.contains("@")){
                if(isExtensionValid(extension)){
                    extensions.add(extension);
                }
                continue;
            }

            List<Account> sipAccounts = null;

            // A selected account restricts the combinations to its single domain.
            if(mSelectedAccount != null){
                sipAccounts = new ArrayList<>();
                sipAccounts.add(mSelectedAccount);
            }else {
                sipAccounts = mControllers.accounts.getAccounts(AccountsFilter.ENABLED_SIP);
            }
            if(sipAccounts == null || sipAccounts.isEmpty()){
                continue;
            }

            //create different combinations
            HashSet<String> set = new HashSet<>();
            // The set is rebuilt for each softphone, so two accounts sharing a domain add that
            // domain only once per number.
            for(Account acc : sipAccounts){
                if(acc.isEnabled() && acc.getBool(EAccountSetting.IsIMPresence) &&
                        !TextUtils.isEmpty(acc.getStr(EAccountSetting.Domain)) &&
                        !set.contains(acc.getStr(EAccountSetting.Domain))){

                    set.add(acc.getStr(EAccountSetting.Domain));
                    extensions.add(String.format("%s@%s", extension, acc.getStr(EAccountSetting.Domain)));
                }
            }
        }
        return extensions;
    }

    @Nullable
    public String getSipAddress(){
        return mContact != null ? mContact.getSipAddress() : "";
    }

    /**
     * True only when the IMPS license feature, the ImPresence setting and at least one SIP account
     * with IM presence are all present.
     */
    public boolean isExtensionVisible(){
        if(mControllers.license.checkFeature(EFeature.IMPS) && mControllers.settings.getBool(ESetting.ImPresence)){
            List<Account> imAccounts = getImSipAccounts();
            for(Account acc : imAccounts){
                if(acc.getBool(EAccountSetting.IsIMPresence)) {
                    return true;
                }
            }
        }
        return false;
    }

    public List<Account> getImSipAccounts(){
        return mControllers.accounts.getAccounts( account -> account.getType() == EAccountType.Sip &&
                                                                   account.getBool(EAccountSetting.IsIMPresence));
    }

    /**
     * Turns the row into a custom type with the given label, or the default custom label when the
     * label is empty. A softphone row first releases the extension derived from it.
     */
    public void setCustomSubTypeLabel(int index, @Nullable String label){
        PhoneNumber subPhone = getPhone(index);
        if(subPhone == null){
            Log.e(TAG, "setCustomSubTypeLabel: no phoneNumber found with index " + index);
            return;
        }

        if(subPhone.getSubType() == EPhoneTypes.SOFTPHONE.value){
            changeSoftphone(subPhone.getNumber(), null);
        }

        label = TextUtils.isEmpty(label) ? getString(R.string.tPhoneTypeCustom) : label;
        subPhone.setSubType(EPhoneTypes.CUSTOM.value);
        subPhone.setSubTypeLabel(label);
    }

    /**
     * Returns null when the contact has no id yet. Otherwise the bundle names the CONTACTS filter
     * and the contact id, and it is attached to the dismiss and saved events.
     */
    protected Bundle getContactsData(){
        return getContactsData(mContact != null ? mContact.getId() : "");
    }

    @Nullable
    private Bundle getContactsData(@NonNull String operatedContactId){
        if(!operatedContactId.isEmpty()){
            Bundle bundle = new Bundle();
            bundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.CONTACTS);
            bundle.putString("CONTACT_ID", operatedContactId);
            return bundle;
        }
        return null;
    }

    /**
     * Clears both the bitmap and its URI, then reloads so the default avatar replaces the old
     * photo.
     */
    public void removePhoto() {
        if(mContact != null){
            Log.i(TAG, "Contact photo removed");
            mContact.setPhoto(null);
            mContact.setPhotoUri(null);
            updateContactPhoto();
        }
    }

    public void logContactData() {
        if(mContact == null) {
            Log.d(TAG, "Contact is null!");
            return;
        }
        Log.d(TAG, mContact.toString());
    }

    /**
     * Observer callback from the avatar helper; a null bitmap or missing contact is ignored.
     */
    @Override
    public void onContactImageSelected(Bitmap croppedBitmap) {
        if(croppedBitmap != null && mContact != null){
            Log.i(TAG, "Contact photo updated: size = " + croppedBitmap.getWidth() + "x" + croppedBitmap.getHeight() +
                    "px, " + croppedBitmap.getAllocationByteCount() + " bytes");
            mContact.setPhoto(croppedBitmap);
            updateContactPhoto();
        }
    }

    /**
     * Fires the gallery or camera options event at once if the permissions are held. Otherwise it
     * asks only for what is missing: storage for the gallery, and camera, storage or both for the
     * camera, each with its own explanation text.
     */
    public void requestPhotoPermission(short request){
        if(request == GET_CONTACT_PHOTO_GALLERY){
            if(PermissionHandler.checkPermission(getContext(), "android.permission.READ_EXTERNAL_STORAGE")){
                onPhotoPermissionGranted(request);
            }else{
                requestOnePermission("android.permission.READ_EXTERNAL_STORAGE", GET_CONTACT_PHOTO_GALLERY, getContext().getString(R.string.tImgFromGalleryPermMissingExpl));
            }
        }else if(request == GET_CONTACT_PHOTO_CAMERA){
            boolean cameraGranted = PermissionHandler.checkPermission(getContext(), "android.permission.CAMERA");
            boolean storageGranted = PermissionHandler.checkPermission(getContext(), "android.permission.READ_EXTERNAL_STORAGE");
            if(cameraGranted && storageGranted){
                onPhotoPermissionGranted(request);
            }else{
                String message = getContext().getString(R.string.tImgFromCameraPermMissingExpl);
                // Only one of the two is missing, so the shared message is formatted with the name
                // of the missing permission.
                if(!cameraGranted && storageGranted){
                    requestOnePermission("android.permission.CAMERA", GET_CONTACT_PHOTO_CAMERA, String.format(message, getContext().getString(R.string.tCamera)));
                }else if(cameraGranted && !storageGranted){
                    requestOnePermission("android.permission.READ_EXTERNAL_STORAGE", GET_CONTACT_PHOTO_CAMERA, String.format(message, getContext().getString(R.string.tPhoneExtStorage)));
                }else{
                    message = getContext().getString(R.string.tImgFromCameraPermsMissingExpl);
                    HashSet<String> permissions = new HashSet<>();
                    permissions.add("android.permission.CAMERA");
                    permissions.add("android.permission.READ_EXTERNAL_STORAGE");
                    requestMultiplePermissions(permissions, GET_CONTACT_PHOTO_CAMERA, message);
                }
            }
        }
    }

    /**
     * Codes other than gallery and camera are ignored.
     */
    private void onPhotoPermissionGranted(short request){
        switch (request) {
            case GET_CONTACT_PHOTO_GALLERY:
                firePresenterEvent(Events.SHOW_GALLERY_OPTIONS);
                break;
            case GET_CONTACT_PHOTO_CAMERA:
                firePresenterEvent(Events.SHOW_CAMERA_OPTIONS);
                break;
        }
    }

    /**
     * Builds the new contact according to the filter type. A filter type outside the three
     * branches leaves mContact unchanged. Bundle.getInt returns 0 for a missing phone type, so a
     * number without a type gets the CUSTOM value.
     */
    protected void actionAdd(@NonNull Bundle state){

        if(mFilterType == GlobalConstants.EContactsFilterType.CONTACTS){
            setTitle(getString(R.string.tAddContact));
            mContact = new Contact(Contact.Type.LOCAL, "");
            mContact.setDisplayName(state.getString(KEY_DISPLAY_NAME));
            addPhone(state.getString(KEY_CONTACT_PHONE_NUMBER), state.getInt(KEY_PHONE_TYPE));
        }else if(mFilterType == GlobalConstants.EContactsFilterType.BUDDIES){
            setTitle(getString(R.string.tAddBuddy));
            mContact = new Contact(Contact.Type.BUDDY, "");
            mContact.setDisplayName(state.getString(KEY_DISPLAY_NAME));
            mContact.setAccount(state.getString(KEY_ACCOUNT_NICKNAME));
            // The selected account is resolved only when the bundle named an account nickname.
            if(!TextUtils.isEmpty(mContact.getAccountId())){
                mSelectedAccount = mControllers.accounts.getAccountByNickname(mContact.getAccountId());
            }
            addPhone(state.getString(KEY_CONTACT_PHONE_NUMBER), state.getInt(KEY_PHONE_TYPE));
            // A softphone number passed in also becomes the buddy's presence extension.
            if(state.getInt(KEY_PHONE_TYPE) == EPhoneTypes.SOFTPHONE.value){
                updatePresenceExtension(state.getString(KEY_CONTACT_PHONE_NUMBER));
            }
        }else if(mFilterType == GlobalConstants.EContactsFilterType.LDAP){
            setTitle(getString(R.string.tAddContact));
            String contactId = state.getString("CONTACT_ID");
            // CONTACT_ID must be a numeric string here, since Integer.parseInt throws on null or
            // non-numeric text. An unknown entry falls back to an empty LDAP contact.
            final LdapContactDataObject object = BriaGraph.INSTANCE.getLdapModule().getDirectoryContactItem(Integer.parseInt(contactId));
            if(object != null) {
                mContact = LdapContactDataConversion.getDirectoryContact(object);
            }
            else {
                mContact = new Contact(Contact.Type.LDAP, "");
            }
            // LDAP data arrives in the contact's own lists, so it is copied into the editable
            // rows.
            clonePhonesFromContact();
        }

        // Runs for every branch, so the default avatar appears even for an empty new contact.
        updateContactPhoto();
    }

    @Nullable
    public GlobalConstants.EContactsFilterType getFilterType(){
        return mFilterType;
    }

    /**
     * Loads the stored contact by CONTACT_ID and blocks the calling thread until the lookup
     * finishes. A missing contact dismisses the screen. Otherwise the phone rows are cloned, the
     * original copy is taken, and the bundle's extra phone and buddy account are applied.
     */
    protected void prepareContact(@NonNull Bundle state){

        String contactId = state.getString("CONTACT_ID", "");
        mContact = BriaGraph.INSTANCE.getContactsApi()
                .getContact()
                .byId(contactId)
                .withAllData()
                .asMaybe()
                .blockingGet();

        if(mContact == null){
            Log.d(TAG, "Can't get contact by id = " + contactId);
            CrashInDebug.with(TAG, "How did you get a invalid contact?");
            firePresenterEvent(Events.CONTACT_DISMISSED_UP);
            return;
        }

        // The rows are cloned before the original copy is taken, and the bundle's additions below
        // come after it, so those additions count as changes in isContactChanged.
        clonePhonesFromContact();

        //make deep copy
        mOriginalContact = new Contact(mContact);
        updateContactPhoto();

        if(state.containsKey(KEY_CONTACT_PHONE_NUMBER)){
            addPhone(state.getString(KEY_CONTACT_PHONE_NUMBER), state.getInt(KEY_PHONE_TYPE));
        }

        if(mFilterType == GlobalConstants.EContactsFilterType.BUDDIES){
            mContact.setAccount(state.getString(KEY_ACCOUNT_NICKNAME));

            // The -1 default keeps a missing type from matching SOFTPHONE.
            if(state.getInt(KEY_PHONE_TYPE, -1) == EPhoneTypes.SOFTPHONE.value){
                updatePresenceExtension(state.getString(KEY_CONTACT_PHONE_NUMBER));
            }
        }

        // Runs after the buddy branch, so an account nickname from the bundle decides the selected
        // account.
        if(!TextUtils.isEmpty(mContact.getAccountId())){
            mSelectedAccount = mControllers.accounts.getAccountByNickname(mContact.getAccountId());
        }

        logContactData();
    }

    /**
     * Loads the photo on the io scheduler, crops it to a circle on the computation scheduler,
     * falls back to the default avatar bitmap when the load is empty, and delivers on the main
     * thread. There it stores the bitmap and fires UPDATE_PHOTO. A failure is only logged and
     * leaves the previous bitmap.
     */
    protected void updateContactPhoto() {
        if(mContact != null){
            mCompositeDisposable.add(mContact.getPhotoAsMaybe(getContext())
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.computation())
                    .map(photo -> BitmapUtils.INSTANCE.cropToCircle(photo))
                    .observeOn(Schedulers.io())
                    .switchIfEmpty(Maybe.fromCallable(() -> ((BitmapDrawable) AndroidUtils.getDrawable(getContext(), R.drawable.default_avatar)).getBitmap()))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((mContactPhoto) -> {
                                Log.d(TAG, "Photo loaded successfully");
                                // The lambda parameter shadows the field, so this. is needed for
                                // the assignment.
                                this.mContactPhoto = mContactPhoto;
                                firePresenterEvent(Events.UPDATE_PHOTO);
                            },
                            throwable -> Log.d(TAG, "Load photo failed", throwable)));
        }
    }

    /**
     * Searches SIP accounts with IM presence on the given domain. It prefers an enabled primary
     * account, then the first enabled one, then the first match of any state, and returns null
     * when no account matches. The loop stops at the first enabled primary account.
     */
    private Account getBestAccount4Buddy(String domain) {
        Account pickedAccount = null;
        List<Account> accountList = mControllers.accounts.getAccounts(AccountsFilter.SIP);
        List<Account> accounts = new ArrayList<>();
        List<Account> enabledAccounts = new ArrayList<>();
        List<Account> primaryAccounts = new ArrayList<>();
        for (Account acc : accountList) {
            if (acc.getBool(EAccountSetting.IsIMPresence) && acc.getStr(EAccountSetting.Domain).equals(domain)) {
                accounts.add(acc);
                if (!acc.isEnabled()) {
                    continue;
                }
                enabledAccounts.add(acc);
                if (mControllers.accounts.isPrimaryAccount(acc)) {
                    primaryAccounts.add(acc);
                    break;
                }
            }
        }

        if(!primaryAccounts.isEmpty()){
            pickedAccount = primaryAccounts.get(0);
        }else if(!enabledAccounts.isEmpty()){
            pickedAccount = enabledAccounts.get(0);
        }else if(!accounts.isEmpty()){
            pickedAccount = accounts.get(0);
        }

        return pickedAccount;
    }

    @NonNull
    private String fixExtension(@Nullable String extension) {
        // Values starting or ending with '@' have an empty user or domain part; returning "" makes
        // getExtensionList skip them.
        if (extension == null || extension.startsWith("@") || extension.endsWith("@")) {
            return "";
        } else {
            return extension;
        }
    }

    /**
     * Accepts the address when some SIP account on its domain has IM presence, rejects it when
     * accounts exist on that domain and none of them have IM presence, and accepts it when no
     * account uses that domain.
     */
    private boolean isExtensionValid(@NonNull String extension){

        String domain = null;

        if(extension.contains("@")){
            String[] pair = extension.split("@");
            if(pair.length > 1){
                domain = pair[1];
            }
        }

        boolean valid = true;

        List<Account> sipAccounts = mControllers.accounts.getAccounts(AccountsFilter.SIP);
        for (Account sipAccount : sipAccounts) {
            String accountDomain = sipAccount.getStr(EAccountSetting.Domain);
            if(TextUtils.equals(accountDomain, domain)){
                if(sipAccount.getBool(EAccountSetting.IsIMPresence)){
                    return true;
                }else {
                    valid = false;
                }
            }
        }

        return valid;
    }

    private boolean isOverridingBuddy() {
        if (mContact == null) {
            return false;
        }

        // An unchanged extension on an existing contact is never reported as an overwrite.
        if (mOriginalContact != null && TextUtils.equals(mOriginalContact.getExtension(), mContact.getExtension())) {
            return false;
        }

        // ContactEditPresenterCompanion checks the current SIP buddies for the new extension under
        // the contact's account.
        return ContactEditPresenterCompanion.INSTANCE.sipBuddyExistsFor(mControllers.buddy.getSipBuddies(), mContact.getExtension(), mContact.getAccountId());
    }

    /**
     * Creates the contact when there is no original or the original has no id, and updates it
     * otherwise. Both callbacks run on the io scheduler, since no observeOn is applied, and report
     * through SHOW_INFO plus CONTACT_SAVED or through SHOW_ERROR.
     */
    private void saveContactChanges(){
        if(mContact == null){
            return;
        }

        Single<String> saveOperation;
        if(mOriginalContact == null || mOriginalContact.getId().isEmpty()){
            saveOperation = BriaGraph.INSTANCE.getContactsApi().createContact(mContact);
        } else {
            saveOperation = BriaGraph.INSTANCE.getContactsApi().updateContact(mContact);
        }

        mCompositeDisposable.add(saveOperation
                .subscribeOn(Schedulers.io())
                .subscribe(contactId -> {
                            firePresenterEvent(Events.SHOW_INFO, getString(R.string.tSaveContactSuccessfull));
                            // The bundle uses the id returned by the store, so a newly created
                            // contact can be located by the receiver.
                            firePresenterEvent(Events.CONTACT_SAVED, getContactsData(contactId));
                        },
                        error -> {
                            Log.d(TAG, "Can't save a contact, error ", error);
                            firePresenterEvent(Events.SHOW_ERROR, getString(R.string.tSaveContactFailed));
                        }));
    }

    /**
     * Checks run in order and the first failure is returned: missing contact, empty display name,
     * buddy with a selected account but no extension, no non-empty phone row and no SIP address,
     * then each non-empty softphone.
     */
    protected EValidationResult validateData(){
        if(mContact == null){
            return EValidationResult.UnknownError;
        }

        // The softphone checks below read the contact's lists, so the rows must be synced first.
        setCurrentPhonesToContact();

        if(TextUtils.isEmpty(mContact.getDisplayName())){
            return EValidationResult.NoName;
        }

        if(mContact.isBuddy() && mSelectedAccount != null && TextUtils.isEmpty(mContact.getExtensionWithDomain())){
            return EValidationResult.NoExtension;
        }

        boolean isSoftphoneFieldsEmpty = true;

        for(PhoneNumber item : mCurrentPhoneNumbers){
            if(!TextUtils.isEmpty(item.getNumber())){
                isSoftphoneFieldsEmpty = false;
                break;
            }
        }

        // One non-empty row of any type, or a SIP address, is enough to pass this check.
        if(isSoftphoneFieldsEmpty && TextUtils.isEmpty(mContact.getSipAddress())){
            return EValidationResult.NoPhoneNumber;
        }

        for(PhoneNumber item : mContact.getSoftphones()){
            if(TextUtils.isEmpty(item.getNumber())){
                continue;
            }

            // Each softphone must contain a user@domain form; for example, "100" without a domain
            // gives NoSoftphoneDomain.
            if(!Validator.PATTERN_USER_AT_DOMAIN.matcher(item.getNumber()).find()){
                return EValidationResult.NoSoftphoneDomain;
            }

            // The user part that ImpsUtils extracts must not contain any of ; / ? : @ & = + $ |.
            String username = ImpsUtils.getUsernameFromAddress(item.getNumber());
            if(username.matches(".*[;/?:@&=+$|].*")){
                return EValidationResult.SoftphoneNotValid;
            }
        }

        return EValidationResult.OK;
    }

    /**
     * Maps each validation result to the message shown with SHOW_ERROR. Any result without a case,
     * including OK, maps to the empty string resource.
     */
    protected int getValidationErrorMessage(EValidationResult error){
        switch (error){
            case UnknownError:
                return R.string.tSaveContactFailed;
            case NoName:
                return R.string.tSaveContactFailedName;
            case NoExtension:
                return R.string.tSaveContactFailedExtension;
            case NoPhoneNumber:
                return R.string.tSaveContactErrorNoPhoneNumber;
            case NoNickname:
                return R.string.tSaveContactErrorNoNickname;
            case NoSoftphoneDomain:
                return R.string.tContactEditNoDomainMessage;
            case SoftphoneNotValid:
                return R.string.tContactEditSoftphoneNotValid;
            default:
                return R.string.tEmptyString;
        }
    }

    @Override
    @MainThread
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        super.onActivityResult(activity, requestCode, resultCode, data);
        // Only the three photo request codes go to the avatar helper; other results are left to
        // the superclass call above.
        switch (requestCode) {
            case GET_CONTACT_PHOTO_GALLERY:
            case GET_CONTACT_PHOTO_CAMERA:
            case GET_CONTACT_PHOTO_CAMERA_PREVIEW:
                mContactEditAvatarHelper.onActivityResult(activity, requestCode, resultCode, data);
                break;
            default:
                break;
        }
    }

    @Override
    @MainThread
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case GET_CONTACT_PHOTO_GALLERY: {
                // The gallery request asks for a single permission, so only the first result is
                // checked.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    debug("GET_CONTACT_PHOTO_GALLERY permission granted");
                    onPhotoPermissionGranted((short) GET_CONTACT_PHOTO_GALLERY);
                }
                break;
            }
            case GET_CONTACT_PHOTO_CAMERA: {
                // The camera request asks for one or two permissions depending on what was
                // missing, so both array lengths are accepted, provided every entry is granted.
                if(grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED ||
                        grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    debug("GET_CONTACT_PHOTO_CAMERA permission granted");
                    onPhotoPermissionGranted((short) GET_CONTACT_PHOTO_CAMERA);
                }
                break;
            }
        }
    }

}
