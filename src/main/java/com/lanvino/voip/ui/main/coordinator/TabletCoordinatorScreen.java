/*
 * The tablet version of the main coordinator adds a header to the phone coordinator: an account
 * label, a presence button, a mute button and an audio output button. onCreate makes this screen
 * the click listener of the header controls, and onClick handles them, passing any other view (the
 * tabs) to the base. onStart shows the header and asks the presenter for account, mute and output
 * state. The header views are set only in onPresenterEvent, which lets the base class handle each
 * event first. Picking the primary account runs in a dialog for result whose answer arrives in
 * onNewMessage.
 */
package com.lanvino.voip.ui.main.coordinator;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.EnumSet;

import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.helpers.EAudioOutput;
import com.lanvino.voip.ui.main.dialer.AccountInfo;
import com.lanvino.voip.ui.main.misc.EScreenList;

/**
 * The main activity's first screen on tablets: the phone coordinator with a header naming the
 * primary account and its registration status (a tap chooses the primary account among several),
 * the own presence (a tap changes it), and the active call's mute and audio output buttons.
 */
@Layout(R.layout.main_coordinator)
public class TabletCoordinatorScreen extends PhoneCoordinatorScreen<TabletCoordinatorPresenter> {

	@InjectView(R.id.main_coordinator_account)
	private TextView mAccount;
	@InjectView(R.id.main_coordinator_presence)
	private ImageButton mPresence;
	@InjectView(R.id.main_coordinator_mute)
	private Button mMute;
	@InjectView(R.id.main_coordinator_audio_output)
	private ImageButton mAudioOutput;

	@NonNull
	@Override
	public Class<TabletCoordinatorPresenter> getPresenterClass() {
		return TabletCoordinatorPresenter.class;
	}

	@MainThread
	@Override
	public void onCreate(@Nullable Bundle config) {
		super.onCreate(config);
		for (View control : new View[]{mAccount, mPresence, mMute, mAudioOutput}) {
			control.setOnClickListener(this);
		}
	}

	@MainThread
	@Override
	public void onStart(@Nullable Bundle config) {
		// The base onStart subscribes the presenter, so it runs before the update requests below.
		super.onStart(config);
		// The header sits in the layout shared with the phone screen; only this subclass makes it
		// visible.
		getLayout().findViewById(R.id.main_coordinator_tablet_header).setVisibility(View.VISIBLE);
		getPresenter().updateAccountInfo();
		showPresence();
		getPresenter().updateMuteButton();
		getPresenter().updateOutputButton();
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onPresenterEvent(@NonNull PresenterEvent event) {
		// The base handles the shared events first; its default hands unknown ones to the dialogs,
		// which ignore the tablet events below.
		super.onPresenterEvent(event);
		if (!(event.getType() instanceof AbstractMainCoordinatorPresenter.Events)) {
			return;
		}
		switch ((AbstractMainCoordinatorPresenter.Events) event.getType()) {
			case ACCOUNT_INFO_UPDATED:
				AccountInfo info = (AccountInfo) event.getData();
				// Name and status are joined by two spaces, e.g. "Work  Registered".
				mAccount.setText(info.accountName + "  " + info.accountStatus);
				break;
			case PRESENCE_UPDATED:
				showPresence();
				break;
			case ACTIVE_CALL_CHANGED:
				getPresenter().updateMuteButton();
				getPresenter().updateOutputButton();
				break;
			case MUTE_BUTTON_UPDATED:
				// first enables the button; second picks the label: true shows Unmute, false shows
				// Mute.
				Pair<Boolean, Boolean> mute = (Pair<Boolean, Boolean>) event.getData();
				mMute.setEnabled(mute.first);
				mMute.setText(mute.second ? R.string.tUnmute : R.string.tMute);
				break;
			case OUTPUT_BUTTON_UPDATED:
				// first enables the button, second is the icon it shows.
				Pair<Boolean, Drawable> output = (Pair<Boolean, Drawable>) event.getData();
				mAudioOutput.setEnabled(output.first);
				mAudioOutput.setImageDrawable(output.second);
				break;
			default:
				break;
		}
	}

	@Override
	public void onClick(@NonNull View view) {
		TabletCoordinatorPresenter presenter = getPresenter();
		if (view == mAccount) {
			// With zero or one SIP account the tap does nothing; otherwise the selection opens
			// with request code 0.
			if (!presenter.lessThanTwoSipAccounts()) {
				showScreenForResult(EScreenList.ACCOUNT_SELECT, 0, presenter.getAccountSelectData());
			}
		} else if (view == mPresence) {
			if (presenter.isPresenceChangingPossible()) {
				ScreenHolderDialog.builder(getActivity()).screen(EScreenList.IM_STATUS_CHANGE).build().show();
			}
		} else if (view == mMute) {
			presenter.toggleMuteState();
		} else if (view == mAudioOutput) {
			// a phone's earpiece and speaker switch over; more outputs are picked from a list
			EnumSet<EAudioOutput> outputs = presenter.getSupportedOutputDevices();
			// Exactly two outputs, one of them SPEAKER, toggle directly; three outputs, or two
			// without SPEAKER, open the menu.
			if (outputs.size() == 2 && outputs.contains(EAudioOutput.SPEAKER)) {
				presenter.toggleSpeaker();
			} else {
				showPopupMenu(R.menu.call_audio_output, view, null, item -> {
					// The tapped item is matched against each media info code the calls API
					// reports, mapped through EAudioOutput; a code whose output has that menu id
					// is set, and with no match nothing changes.
					for (int mediaInfo : presenter.getCallsApi().getAvailableOutputDevices()) {
						if (EAudioOutput.findByMediaInfo(mediaInfo).getMenuId() == item.getItemId()) {
							presenter.setOutputDevice(mediaInfo);
						}
					}
					return true;
				});
			}
		} else {
			super.onClick(view);
		}
	}

	/**
	 * The audio output list holds the outputs there are now.
	 */
	@Override
	protected void onBeforePopupMenuPops(int menuId, @NonNull Menu menu) {
		EnumSet<EAudioOutput> outputs = getPresenter().getSupportedOutputDevices();
		// This runs for any popup menu of this screen, whatever menuId is, and relies on the menu
		// holding an item for every EAudioOutput value.
		for (EAudioOutput output : EAudioOutput.values()) {
			menu.findItem(output.getMenuId()).setVisible(outputs.contains(output));
		}
	}

	@Nullable
	@Override
	public ScreenHolderDialog createDialogForResult(@NonNull IScreenEnum whichScreen, @NonNull Bundle data) {
		// ACCOUNT_SELECT opens in a ScreenHolderDialog with the presenter's data; other screens
		// use the base dialogs.
		return whichScreen == EScreenList.ACCOUNT_SELECT
				? ScreenHolderDialog.builder(getActivity()).screen(EScreenList.ACCOUNT_SELECT).bundle(data).build()
				: super.createDialogForResult(whichScreen, data);
	}

	@Override
	public void onNewMessage(@NonNull Bundle message, @NonNull IScreenEnum sender) {
		super.onNewMessage(message, sender);
		if (sender == EScreenList.ACCOUNT_SELECT) {
			// A message without ACCOUNT_ID passes -1 on unchanged.
			getPresenter().finishAccountSelection(message.getInt("ACCOUNT_ID", -1));
		}
	}

	private void showPresence() {
		int icon = getPresenter().getPresenceIcon();
		// An icon of 0 hides the button; any other value is shown as an image resource.
		mPresence.setVisibility(icon == 0 ? View.GONE : View.VISIBLE);
		if (icon != 0) {
			mPresence.setImageResource(icon);
		}
	}
}
