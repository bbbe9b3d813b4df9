/*
 * Contact detail screen for Genband entries, driven by GenbandContactDisplayPresenter. An
 * add-friend button is shown only when the presenter allows it. Tapping it while offline shows a
 * message; otherwise it starts the presenter's already-friend check. The FIRE_UPDATE_CALCULATE
 * result then either shows an already-exists message or opens contact editing.
 */
package com.lanvino.voip.ui.main.contacts.genband;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.contacts.ContactDisplayScreen;

@Layout(R.layout.contact_display_screen_p)
@Menu(R.menu.contact_display_menu)
public class GenbandContactDisplayScreen extends ContactDisplayScreen<GenbandContactDisplayPresenter> {
	private static final String TAG = GenbandContactDisplayScreen.class.getSimpleName();

	/**
	 * Shown only for directory entries; when hidden it uses INVISIBLE, so it keeps its layout
	 * space.
	 */
	@InjectView(R.id.contact_display_screen_add_friend) @Clickable
	private TextView mAddFriendButton;


	@Override
	@NonNull
	public Class<GenbandContactDisplayPresenter> getPresenterClass() {
		return GenbandContactDisplayPresenter.class;
	}

	@Override
	public void onPresenterEvent(@NonNull final PresenterEvent presenterEvent) {
		super.onPresenterEvent(presenterEvent);

		if (presenterEvent.getType() instanceof GenbandContactDisplayPresenter.Events) {
			GenbandContactDisplayPresenter.Events event = (GenbandContactDisplayPresenter.Events) presenterEvent.getType();

			switch (event) {
				case FIRE_UPDATE_CALCULATE:
					// The payload is unboxed directly; true means the lookup emitted a match.
					if ((boolean) presenterEvent.getData()) {
						toastLong(getString(R.string.tContactAlreadyExists));
					} else {
						// On false, which includes a failed lookup, the edit screen opens with the
						// presenter's edit bundle.
						goToContactEdit(getPresenter().getEditContactBundle());
					}
					break;
			}
		}
	}

	@Override
	protected void updateScreenData() {
		super.updateScreenData();

		mAddFriendButton.setVisibility(getPresenter().canAddFiend() ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	@MainThread
	public void onClick(@NonNull final View view) {
		super.onClick(view);

		if (view.getId() == R.id.contact_display_screen_add_friend) {
			// Offline own presence or no network connection stops the check before any request is
			// made.
			if (getPresenter().isPresenceOffline() ||
				getPresenter().isNetworkOffline()) {
				toastLong(getString(R.string.tCantAddFriendWhileOfflineMsg));
			} else {
				getPresenter().calculateIsAlreadyFriend();
			}
		}
	}
}
