/*
 * Edits or adds a friends or directory contact when the arguments carry a FRIENDS or DIRECTORY
 * CONTACT_TYPE and no FRIEND_SIP key; any other arguments fall through to the base
 * ContactEditPresenter. prepareContact or actionAdd builds the contact and reshapes its numbers
 * into a fixed six-slot template. handleSaveContact then validates the contact, converts it to a
 * GenbandFriendDataObject, and either modifies or adds an address-book entry through the Genband
 * contact module. The isValidScreen flag, set by validKeyForScreen, is shared state that nearly
 * every override checks, so prepareContact or actionAdd must run before the others.
 */
package com.lanvino.voip.ui.main.contacts.genband;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.contacts.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contacts.genband.GenbandFriendDataObject;
import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.controller.contacts.local.data.PhoneNumber;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.contacts.EValidationResult;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter;

import java.io.Serializable;
import java.util.ArrayList;

public class GenbandContactEditPresenter extends ContactEditPresenter
{
    private static final String TAG = "GenbandContactEditPresenter";
    /**
     * Set from the presence of a FRIEND_SIP key, here or by the screen on restore; the screen
     * reads it directly.
     */
    public boolean mFriendIsSip;
    /**
     * Result of the last validKeyForScreen call; stays false until one of the entry points has
     * run.
     */
    private boolean isValidScreen;
    private boolean isPresenceCheckBoxChecked;

    private GlobalConstants.EContactsFilterType mContactType;
    private int mDirectoryListIndex;
    private String mFriendKey;
    private Serializable mFriendType;
    /**
     * Six blank slots rebuilt by initTemplate; becomes the phone list shown for friends and
     * directory contacts.
     */
    private ArrayList<PhoneNumber> mGenbandTemplate = new ArrayList<>();
    private GenbandFriendDataObject mGenbandFriendDataObject;

    public boolean isValidScreen()
    {
        return isValidScreen;
    }

    @Override
    protected void prepareContact(@NonNull final Bundle args)
    {
        // A SIP friend bypasses all friends and directory handling and uses the base behaviour
        // unchanged.
        mFriendIsSip = args.containsKey("FRIEND_SIP");
        if (mFriendIsSip)
        {
            super.prepareContact(args);
            return;
        }
        
        if (validKeyForScreen(args))
        {
            // The list is cleared first because clonePhonesFromContact below rebuilds it from the
            // new contact.
            mCurrentPhoneNumbers.clear();
            mContact = createContact(args);
            if (mContact == null)
            {
                firePresenterEvent(Events.CONTACT_DISMISSED_UP);
                return;
            }
            // A non-null original later makes actionCreateGenbandContact modify the entry rather
            // than add a new one.
            mOriginalContact = new Contact(mContact);
            // The company field carries the nickname on this screen; getCompany supplies it, and
            // the save path reads it back as the nickname.
            mContact.setCompany(getCompany());
            clonePhonesFromContact();
            updateContactPhoto();
            firePresenterEvent(Events.UPDATE_SCREEN);
            setTitle(getString(R.string.tContactEditTitle));
            logContactData();
        }
        else
        {
            super.prepareContact(args);
        }
    }

    /**
     * Always stores the four bundle values in fields, even when it returns null. It returns null
     * when the type is missing, the friend type does not match the list, the key is empty, or the
     * lookup finds nothing. For DIRECTORY the key must be non-empty, but the lookup uses the list
     * index.
     */
    private Contact createContact(Bundle args)
    {
        mContactType = (GlobalConstants.EContactsFilterType) args.getSerializable("CONTACT_TYPE");
        mDirectoryListIndex = args.getInt("DIRECTORY_LIST_INDEX");
        mFriendKey = args.getString("FRIEND_KEY");
        mFriendType = args.getSerializable("FRIEND_TYPE");

        if (mContactType == null)
        {
            Log.i(TAG, "createContact: is null");
            return null;
        }

        switch (mContactType)
        {
            case FRIENDS:
                if (mFriendType == GenbandFriendDataObject.ContactType.ePab && !TextUtils.isEmpty(mFriendKey))
                {
                    mGenbandFriendDataObject = BriaGraph.INSTANCE.getGenbandContactModule().getFriendContactByFriendKey(mFriendKey);
                    if(mGenbandFriendDataObject != null)
                    {
                        return GenbandContactDataConversion.getFriendsContact(mGenbandFriendDataObject);
                    }
                }
                break;
            case DIRECTORY:
                if (mFriendType == GenbandFriendDataObject.ContactType.eGab && !TextUtils.isEmpty(mFriendKey))
                {
                    mGenbandFriendDataObject = BriaGraph.INSTANCE.getGenbandContactModule().getDirectoryContactByIndexPosition(mDirectoryListIndex);
                    if(mGenbandFriendDataObject != null)
                    {
                        return GenbandContactDataConversion.getDirectoryContact(mGenbandFriendDataObject);
                    }
                }
                break;
        }

        return null;
    }

    private boolean validKeyForScreen(Bundle args)
    {
        // False for null args. Otherwise true only when CONTACT_TYPE is FRIENDS or DIRECTORY and
        // no FRIEND_SIP key exists, whatever its value.
        isValidScreen = args != null && (
                args.getSerializable("CONTACT_TYPE") == GlobalConstants.EContactsFilterType.FRIENDS ||
                args.getSerializable("CONTACT_TYPE") == GlobalConstants.EContactsFilterType.DIRECTORY)
                && !args.containsKey("FRIEND_SIP");

        return isValidScreen;
    }

    @Nullable
    @Override
    public String getCompany()
    {
        if (isValidScreen)
        {
            // Returns an empty string rather than null when there is no contact or no nickname.
            return mContact != null && !TextUtils.isEmpty(mContact.getNickname()) ? mContact.getNickname() : "";
        }
        return super.getCompany();
    }

    @Override
    public boolean shouldBePhoneTypeClickable()
    {
        return isValidScreen || super.shouldBePhoneTypeClickable();
    }

    @Override
    protected void clonePhonesFromContact()
    {
        super.clonePhonesFromContact();
        // Numbers are matched into the template by subtype. For example, entries with subtype 1
        // "100" and subtype 7 "700" give softphone "", 1 "100", 5 "", 6 "", 2 "", 3 "". Subtype 7
        // is dropped, and a later duplicate subtype overwrites an earlier one.
        if(isValidScreen && !mFriendIsSip)
        {
            initTemplate();
            for (PhoneNumber phoneNumber : mCurrentPhoneNumbers)
            {
                for (PhoneNumber t : mGenbandTemplate)
                {
                    if (phoneNumber.getSubType() == t.getSubType())
                        t.setNumber(phoneNumber.getNumber());
                }
            }
            mCurrentPhoneNumbers.clear();
            mCurrentPhoneNumbers.addAll(mGenbandTemplate);
        }
    }

    @Override
    protected void actionAdd(@NonNull Bundle args)
    {
        if (validKeyForScreen(args))
        {
            setTitle(getString(R.string.tAddContact));
            // The new contact has no original, so saving it takes the add path.
            mContact = new Contact(Contact.Type.GENBAND_FRIEND, "");
            mOriginalContact = null;
            updateContactPhoto();
            mCurrentPhoneNumbers.clear();
            mCurrentPhoneNumbers.addAll(mGenbandTemplate);
            // Rebuilds the list, since initTemplate replaces the template entries just added with
            // fresh blank ones.
            clonePhonesFromContact();
        }
        else
            super.actionAdd(args);
    }


    @Override
    public void handleSaveContact(final boolean overwrite)
    {
        // The overwrite flag is ignored on this path. Any validation failure shows an error and
        // returns without saving.
        if(isValidScreen && mContact != null)
        {
            EValidationResult result = validateData();
            switch (result)
            {
                case OK:
                    actionCreateGenbandContact();
                    break;
                default:
                    firePresenterEvent(Events.SHOW_ERROR, getString(getValidationErrorMessage(result)));
                    return;
            }
        }
        else super.handleSaveContact(overwrite);
    }

    /**
     * Depends on mGenbandFriendDataObject having just been rebuilt by validateData. Editing an
     * existing non-directory contact modifies it; a new or directory contact is added as an entry.
     */
    private void actionCreateGenbandContact()
    {
        if (mOriginalContact != null && mOriginalContact.getType() != Contact.Type.GENBAND_DIRECTORY)
        {
            mGenbandFriendDataObject.setNickName(mContact.getCompany());
            mGenbandFriendDataObject.setBuddy(isPresenceCheckBoxChecked);
            BriaGraph.INSTANCE.getGenbandContactModule().modifyAddrBookEntry(mContact.getNickname(), mGenbandFriendDataObject);
        }
        else
        {
            mGenbandFriendDataObject.setBuddy(isPresenceCheckBoxChecked);
            mGenbandFriendDataObject.setAvatarUrl(mContact.getPhotoUri());
            BriaGraph.INSTANCE.getGenbandContactModule().addAddressBookEntry(mGenbandFriendDataObject);

            // After an add, the type and key point at the new friends entry, so getContactsData
            // sends the caller there.
            mFriendType = GenbandFriendDataObject.ContactType.ePab;
            mFriendKey = mGenbandFriendDataObject.getUniqueIdentifier();
        }

        // Success is reported as soon as the module call returns, with no result checked.
        firePresenterEvent(Events.SHOW_INFO, getString(R.string.tSaveContactSuccessfull));
        firePresenterEvent(Events.CONTACT_SAVED, getContactsData());
    }

    private void initTemplate()
    {
        // Clearing first keeps repeated calls from growing the template past six slots; the
        // softphone slot is always first.
        mGenbandTemplate.clear();
        mGenbandTemplate.add(new PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, PhoneNumber.SUB_TYPE_SOFTPHONE, ""));
        mGenbandTemplate.add(new PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 1, ""));
        mGenbandTemplate.add(new PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 5, ""));
        mGenbandTemplate.add(new PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 6, ""));
        mGenbandTemplate.add(new PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 2, ""));
        mGenbandTemplate.add(new PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 3, ""));
    }

    @Override
    protected EValidationResult validateData()
    {
        if (isValidScreen && mContact != null)
        {
            setCurrentPhonesToContact();

            // The nickname lives in the company field, so an empty company fails with NoNickname.
            if (TextUtils.isEmpty(mContact.getCompany()))
            {
                return EValidationResult.NoNickname;
            }

            // Replaces the stored data object on each validation, so saving writes the freshly
            // converted values. An empty softphone maps to the "no softphone" message.
            mGenbandFriendDataObject = GenbandContactDataConversion.getDataObject(mContact);
            if (TextUtils.isEmpty(mGenbandFriendDataObject.getSoftphone()))
            {
                return EValidationResult.UnknownError;
            }

            return EValidationResult.OK;
        }
        return super.validateData();
    }

    @Override
    protected int getValidationErrorMessage(final EValidationResult reason)
    {
        // Values not listed in the switch fall through to the empty string.
        if(isValidScreen && !mFriendIsSip)
            switch (reason)
            {
                case OK:
                    return R.string.tEmptyString;
                case UnknownError:
                    return R.string.tSaveContactErrorNoSoftphone;
                case NoNickname:
                    return R.string.tSaveContactErrorNoNickname;
                case ExistingNickName:
                    return R.string.tSaveContactFailed;
            }
        else return super.getValidationErrorMessage(reason);
        return R.string.tEmptyString;
    }

    @Override
    protected Bundle getContactsData()
    {
        Bundle args = new Bundle();

        // Builds the navigation result after a save. A directory type asks the caller to go up, a
        // friends type carries the keys to reopen that friend, and a SIP friend targets the
        // BUDDIES list by contact id.
        if(isValidScreen)
        {
            if(mFriendType == GenbandFriendDataObject.ContactType.eGab)
                args.putBoolean("FORCE_GO_UP", true);

            if (mFriendType == GenbandFriendDataObject.ContactType.ePab)
            {
                args.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.FRIENDS);
                args.putSerializable("FRIEND_TYPE", mFriendType);
                args.putString("FRIEND_KEY", mFriendKey);
            }
            return args;
        }
        else if (mFriendIsSip)
        {
            args.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BUDDIES);
            args.putString("CONTACT_SUB_TYPE", "SIP");
            args.putString("CONTACT_ID", mContact.getId());
            args.putString("FRIEND_SIP", "SIP");
            return args;
        }

        return super.getContactsData();
    }


    /**
     * Supplies the initial checked state of the screen's availability checkbox.
     */
    boolean havePresence()
    {
        return mContact != null && mContact.getPresence() != null;
    }

    /**
     * Kept only in memory and written into the entry as the buddy flag on save.
     */
    public void setIsPresenceChecked(boolean isChecked)
    {
        isPresenceCheckBoxChecked = isChecked;
    }

    public void setFriendIsSip(boolean mFriendIsSip) { this.mFriendIsSip = mFriendIsSip;}
}
