/*
 * Shows the accounts through the account chooser's screen, with a different reaction to a chosen
 * account. The presenter makes a temporary copy of that account; only when it returns an id is the
 * id stored in UiStorage and the test push screen opened in a dialog.
 */
package com.lanvino.voip.ui.main.settings;

import android.support.annotation.NonNull;

import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.helpers.UiStorage;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EScreenList;
import com.lanvino.voip.ui.main.settings.accountdetails.TestPushScreen;
import com.lanvino.voip.ui.main.settings.accountselect.AccountSelectPresenter;
import com.lanvino.voip.ui.main.settings.accountselect.AccountSelectScreen;

/**
 * The settings tab: the accounts; a tap on a SIP account with push tests its push in a dialog.
 */
@Layout(R.layout.account_select_list_v2)
public class SettingsScreen extends AccountSelectScreen {

	@NonNull
	@Override
	public Class<? extends AccountSelectPresenter> getPresenterClass() {
		return SettingsPresenter.class;
	}

	@Override
	public String getTitle() {
		return getString(R.string.tSettings);
	}

	@Override
	public void onPresenterEvent(@NonNull PresenterEvent event) {
		// Every event other than a chosen account is handled as the account chooser handles it.
		if (event.getType() != AccountSelectPresenter.Events.ACCOUNT_CHOSEN) {
			super.onPresenterEvent(event);
			return;
		}
		// The value -1 means the account does not qualify, and then a tap does nothing.
		int copyId = ((SettingsPresenter) getPresenter()).createPushTestCopy();
		if (copyId != -1) {
			// The copy's id is saved before the dialog is built, under the key the test push
			// screen defines.
			UiStorage.get().save(TestPushScreen.KEY_TEST_PUSH_DATA, copyId);
			ScreenHolderDialog.builder(getActivity()).screen(EScreenList.TEST_PUSH).build().show();
		}
	}
}
