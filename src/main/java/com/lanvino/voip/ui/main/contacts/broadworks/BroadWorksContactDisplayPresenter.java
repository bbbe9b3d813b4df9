/*
 * Shows a contact that comes from the BroadWorks module and defers to the general contact display
 * presenter for every other contact type. prepareContact reads CONTACT_TYPE and CONTACT_ID from
 * the extras. For BROADWORKS it loads the contact on an io thread, hands it to
 * handleContactChanged on the main thread, and sets isValidScreen. isValidScreen then hides the
 * delete, edit and favorite options and makes the contact count as remote. addToNative reuses the
 * stored contactId, so prepareContact must have run before it.
 */
package com.lanvino.voip.ui.main.contacts.broadworks;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.contacts.bw.BWContactDataConversion;
import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.voip.ui.main.contacts.ContactDisplayPresenter;

import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class BroadWorksContactDisplayPresenter extends ContactDisplayPresenter
{
	private static final String TAG = BroadWorksContactDisplayPresenter.class.getSimpleName();

	/**
	 * True only while a BROADWORKS contact is shown. It is public because the screen reads it to
	 * decide how to handle menu clicks.
	 */
	public Boolean isValidScreen = false;
    private Integer contactId;
	
    public enum Events implements IPresenterEventTypeEnum
    {
    	SHOW_CONTACT_EDIT_SCREEN,
    }

    public void addToNative() {
		// The bundle carries the action, the type and the id, which the edit screen's actionAdd
		// reads back.
		Bundle bundle = new Bundle(3);
		bundle.putString("SCREEN_ACTION", "ACTION_ADD");
		bundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BROADWORKS);
		// contactId is stored by prepareContact, so this needs that call to have happened first.
		bundle.putInt("CONTACT_ID", contactId);
		firePresenterEvent(Events.SHOW_CONTACT_EDIT_SCREEN, bundle);
	}

    @Override
	public boolean validBundle(@NonNull Bundle bundle)
	{
		// The bundle passes if the base accepts it or if it is tagged BROADWORKS. Either way
		// isValidScreen becomes true until prepareContact sets it again for the real type.
		isValidScreen = super.validBundle(bundle) ||
				bundle.getSerializable("CONTACT_TYPE") == GlobalConstants.EContactsFilterType.BROADWORKS;

		return isValidScreen;
	}

	@Override
	protected void prepareContact(@NonNull Bundle extras) 
	{
		// Clears the previous contact and its phones so that stale details are not shown while the
		// new load runs.
		mContact = null;
		mPhoneNumberHolders.clear();
		mContactFilterType = (GlobalConstants.EContactsFilterType) extras.getSerializable("CONTACT_TYPE");

		contactId = extras.getInt("CONTACT_ID");
		switch(mContactFilterType)
		{
			case BROADWORKS:
				// Drops any earlier load so that a slow previous result cannot replace this
				// contact.
				dispose(mContactDisposable);
				// If getContact returns null, the Maybe completes empty and neither handler runs.
				// If getContact throws, handleContactChanged gets null.
				mContactDisposable = Maybe.fromCallable(this::getContact)
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(this::handleContactChanged, e-> handleContactChanged(null));
				isValidScreen = true;
			break;
			
			default:
				isValidScreen = false;
				super.prepareContact(extras);
			break;
		}
	}

	private Contact getContact(){
		return BWContactDataConversion.getContact(BriaGraph.INSTANCE.getBroadWorksModule().getBWContactItem(contactId));
	}

	@Override
	public boolean shouldDisplayDeleteContactMenu() 
	{
		// The delete, edit and favorite checks all require !isValidScreen, so they pass for
		// non-BroadWorks contacts only, and then only if the base also allows them.
		return !isValidScreen && super.shouldDisplayDeleteContactMenu();
	}
	
	@Override
	public boolean shouldDisplayEditContactMenu() 
	{
		return !isValidScreen && super.shouldDisplayEditContactMenu();
	}
	
	@Override
	public boolean canDisplayFavoriteToggle() 
	{
		return !isValidScreen && super.canDisplayFavoriteToggle();
	}
	
	@Override
	public boolean isRemoteContact() 
	{
		return isValidScreen || super.isRemoteContact();
	}
}
