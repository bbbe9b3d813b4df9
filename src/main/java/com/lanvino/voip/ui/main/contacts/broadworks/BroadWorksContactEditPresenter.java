/*
 * Edit presenter for adding a BroadWorks contact to the device contacts; other contact types use
 * the base ContactEditPresenter. actionAdd looks up the BroadWorks item by CONTACT_ID, converts it
 * to a Contact, and fills the photo and phone numbers from it. If the conversion yields no
 * contact, the screen is dismissed.
 */
package com.lanvino.voip.ui.main.contacts.broadworks;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.contacts.bw.BWContactDataConversion;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter;

public class BroadWorksContactEditPresenter extends ContactEditPresenter
{	
	private static final String TAG = BroadWorksContactEditPresenter.class.getSimpleName();

	private GlobalConstants.EContactsFilterType mContactFilterType;

	@Override
	public boolean validateBundle(Bundle extras) 
	{
		// Accepts anything the base accepts, and also any bundle tagged BROADWORKS.
		return super.validateBundle(extras) ||extras.getSerializable("CONTACT_TYPE") == GlobalConstants.EContactsFilterType.BROADWORKS;
	}

	@Override
	protected void actionAdd(@NonNull Bundle extras) 
	{

		mContactFilterType = (GlobalConstants.EContactsFilterType) extras.getSerializable("CONTACT_TYPE");
		// If CONTACT_ID is missing, getInt gives 0.
		int contactId = extras.getInt("CONTACT_ID");


		if (mContactFilterType == GlobalConstants.EContactsFilterType.BROADWORKS)
		{
			setTitle(getString(R.string.tAddContact));
			mContact = BWContactDataConversion.getContact(BriaGraph.INSTANCE.getBroadWorksModule().getBWContactItem(contactId));
			// A null here means no contact exists for this id. The code crashes only in debug
			// builds, closes the screen, and returns before the photo and phone steps, which need
			// mContact.
			if(mContact == null) {
				CrashInDebug.with(TAG, "How did you get a invalid contact?");
				firePresenterEvent(Events.CONTACT_DISMISSED_UP);
				return;
			}
			// Both steps read from the mContact that was just set.
			updateContactPhoto();
			clonePhonesFromContact();
		}
		else
		{
			super.actionAdd(extras);
		}
	}
}
