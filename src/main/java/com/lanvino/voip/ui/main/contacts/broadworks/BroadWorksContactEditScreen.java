package com.lanvino.voip.ui.main.contacts.broadworks;

import android.support.annotation.NonNull;

import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.contacts.ContactEditScreen;

/**
 * The contact editor with the BroadWorks presenter: a directory entry is copied into a new
 * contact of the phone book; other contacts are edited as in the generic editor.
 */
@Layout(R.layout.contact_edit_screen_p)
@Menu(R.menu.edit_menu)
public class BroadWorksContactEditScreen extends ContactEditScreen<BroadWorksContactEditPresenter> {

	@NonNull
	@Override
	public Class<BroadWorksContactEditPresenter> getPresenterClass() {
		return BroadWorksContactEditPresenter.class;
	}
}
