/*
 * Screen that shows a contact and works with BroadWorksContactDisplayPresenter. It opens the
 * contact editor when the presenter fires SHOW_CONTACT_EDIT_SCREEN and passes every other event to
 * the base screen. For a BroadWorks contact, the add-to-native menu item goes through a
 * contacts-write permission check before the presenter builds the editor bundle.
 */
package com.lanvino.voip.ui.main.contacts.broadworks;

import android.Manifest;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.view.MenuItem;

import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.contacts.ContactDisplayScreen;

@Layout(R.layout.contact_display_screen_p)
@Menu(R.menu.contact_display_menu)
public class BroadWorksContactDisplayScreen extends ContactDisplayScreen<BroadWorksContactDisplayPresenter>
{
	private static final String TAG = BroadWorksContactDisplayScreen.class.getSimpleName();

	@NonNull
	@Override
	public Class<BroadWorksContactDisplayPresenter> getPresenterClass() 
	{
		return BroadWorksContactDisplayPresenter.class;
	}
	
	@Override
	public void onPresenterEvent(@NonNull PresenterEvent event) 
	{
		// Only this presenter's own Events are handled here. Every other event type goes to the
		// base screen.
		if(event.getType() instanceof BroadWorksContactDisplayPresenter.Events)
		{
			BroadWorksContactDisplayPresenter.Events type = (BroadWorksContactDisplayPresenter.Events) event.getType();
			switch (type) 
			{
				case SHOW_CONTACT_EDIT_SCREEN:
					// The event data is the bundle that addToNative built, holding the action, the
					// type and the contact id.
					goToContactEdit((Bundle) event.getData());
					break;
				default:
					break;
				}
			}
		else
		{
			super.onPresenterEvent(event);
		}
	}

	@MainThread
	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		// Starts as true, meaning the click was handled. A branch that delegates to the base
		// screen uses the base screen's answer instead.
		boolean result = true;
		// The add-to-native item gets special handling only for BroadWorks contacts. For other
		// contacts every item goes to the base screen.
		if(getPresenter().isValidScreen)
		{
			switch(item.getItemId())
			{
				case R.id.miContactDetailsAddToNative:
					// Without WRITE_CONTACTS only the permission is asked for; the editor opens once it is held.
					if(!checkPermission(Manifest.permission.WRITE_CONTACTS))
						requestPermission(Manifest.permission.WRITE_CONTACTS, 141, getActivity().getString(R.string.tPermissionContacts));
					else
						getPresenter().addToNative();
				break;
				default:
					result = super.onMenuItemClick(item);
				break;
			}
		}
		else
		{
			result = super.onMenuItemClick(item);
		}
		return result;
	}
}
