/*
 * Shows the most important call and acts on it through CallPhoneScreenPresenter. update() reads
 * every shown value from the presenter, on start and on each CALL_UPDATED event, so the screen
 * keeps no call state of its own. Clicks and the answer panel's two options become presenter
 * calls: hang up, answer, transfer and set the output. The keypad opens the dialer in DTMF mode
 * through the coordinator. The transfer number comes from a dialog, and the audio output menu
 * shows only the outputs the presenter reports.
 */
package com.lanvino.voip.ui.call.screens;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.answer.AnswerView;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.ColorView;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.helpers.CallUiActive;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.helpers.EAudioOutput;
import com.lanvino.voip.ui.call.presenters.CallPhoneScreenPresenter;
import com.lanvino.voip.ui.main.dialer.DialerScreen;
import com.lanvino.voip.ui.main.misc.EScreenList;

import java.util.EnumSet;

/**
 * The call screen: the other party and the call's state, the answer panel while a call rings,
 * hang up, the keypad (the dialer sending its digits on the call), transfer (on tablets the
 * coordinator offers it) and the audio output list.
 */
@Layout(R.layout.call_activity_call_screen_v2)
public class CallPhoneScreen<P extends CallPhoneScreenPresenter> extends AbstractScreen<P> {

	/**
	 * Id checked in createDialog; any other id gives no dialog.
	 */
	private static final int DIALOG_TRANSFER = 1;

	@ColorView(fore = ESetting.ColorCallText)
	@InjectView(R.id.call_screen_name)
	private TextView mName;
	@ColorView(fore = ESetting.ColorCallText)
	@InjectView(R.id.call_screen_status)
	private TextView mStatus;
	@InjectView(R.id.call_screen_answer_panel)
	protected AnswerView mAnswerPanel;
	@Clickable
	@InjectView(R.id.call_screen_end_call)
	private View mEndCall;
	@Clickable
	@InjectView(R.id.call_screen_keypad)
	private View mKeypad;
	@Clickable
	@InjectView(R.id.call_screen_transfer)
	private View mTransfer;
	@Clickable
	@InjectView(R.id.call_screen_audio_output)
	private ImageView mAudioOutput;

	@NonNull
	@Override
	@SuppressWarnings("unchecked")
	public Class<? extends P> getPresenterClass() {
		return (Class<? extends P>) CallPhoneScreenPresenter.class;
	}

	@MainThread
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Left option hangs up, which turns down a ringing call; right option answers. update()
		// shows the panel only while isIncoming is true.
		mAnswerPanel.setListener(new AnswerView.Listener() {
			@Override
			public void onLeftOptionSelected() {
				getPresenter().hangUp();
			}

			@Override
			public void onRightOptionSelected() {
				getPresenter().answer();
			}
		});
		// On tablets this button stays hidden, since update only changes whether it is enabled.
		if (isInTabletMode()) {
			mTransfer.setVisibility(View.GONE);
		}
	}

	@MainThread
	@Override
	public void onStart(@Nullable Bundle config) {
		super.onStart(config);
		getPresenter().subscribe(this);
		// CallUiActive stays true only between onStart and onStop.
		CallUiActive.INSTANCE.setActive(true);
		// Fills the views right away rather than waiting for the first event.
		update();
	}

	@MainThread
	@Override
	public void onStop(boolean isFinishing) {
		super.onStop(isFinishing);
		// Cleared before unsubscribing, the reverse of onStart.
		CallUiActive.INSTANCE.setActive(false);
		getPresenter().unsubscribe();
	}

	@MainThread
	@Override
	public void onDestroy(boolean isFinishing) {
		super.onDestroy(isFinishing);
		if (isFinishing) {
			// The presenter is dropped only when the screen finishes for good.
			destroyPresenter();
		}
	}

	@Override
	public void onPresenterEvent(@NonNull PresenterEvent event) {
		// Any other event type is ignored.
		if (event.getType() == CallPhoneScreenPresenter.Events.CALL_UPDATED) {
			update();
		}
	}

	private void update() {
		P presenter = getPresenter();
		mName.setText(presenter.getRemoteName());
		mStatus.setText(presenter.getCallStatus());
		mAnswerPanel.setVisibility(presenter.isIncoming() ? View.VISIBLE : View.GONE);
		mTransfer.setEnabled(!presenter.isTransferDisabled());
		mAudioOutput.setImageResource(presenter.getAudioOutput().getPlainIcon());
		// Enabled only when there are at least two outputs to choose between. The outputs come
		// from an EnumSet, so two device codes that map to the same EAudioOutput count once: with
		// those two codes and nothing else, the size is 1 and the button is disabled.
		mAudioOutput.setEnabled(presenter.getAudioOutputs().size() > 1);
	}

	@Override
	public void onClick(@NonNull View view) {
		int id = view.getId();
		if (id == R.id.call_screen_end_call) {
			getPresenter().hangUp();
		} else if (id == R.id.call_screen_keypad) {
			// the dialer's keypad, its digits sent on the call
			Bundle dtmf = new Bundle(1);
			dtmf.putBoolean(DialerScreen.KEY_DTMF_MODE, true);
			mCoordinator.flow(dtmf).goTo(EScreenList.DIALER);
		} else if (id == R.id.call_screen_transfer) {
			showTransferDialog();
		} else if (id == R.id.call_screen_audio_output) {
			// onMenuItemClick maps the chosen item back to its EAudioOutput by menu id.
			showPopupMenu(R.menu.call_audio_output, view);
		}
	}

	/**
	 * Asks for the number to send the active call on to.
	 */
	public void showTransferDialog() {
		showDialog(DIALOG_TRANSFER);
	}

	@Nullable
	@Override
	protected Dialog createDialog(int id, @Nullable Bundle data) {
		if (id != DIALOG_TRANSFER) {
			return null;
		}
		// Final so that the OK lambda reads the number's text when pressed; the phone input type
		// brings up a number keypad.
		final EditText number = new EditText(getActivity());
		number.setInputType(InputType.TYPE_CLASS_PHONE);
		// OK passes the text as typed, even when empty, to transfer; Cancel only closes the
		// dialog.
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.tPhoneTabTransferringTo)
				.setView(number)
				.setPositiveButton(R.string.tOk, (dialog, which) -> getPresenter().transfer(number.getText().toString()))
				.setNegativeButton(R.string.tCancel, null)
				.create();
	}

	/**
	 * The audio output list holds the outputs there are now.
	 */
	@Override
	public void updateMenuItems(@NonNull Menu menu, String updateKey) {
		super.updateMenuItems(menu, updateKey);
		EnumSet<EAudioOutput> outputs = getPresenter().getAudioOutputs();
		// Walks all outputs, not just the available ones, so an output that has gone away is
		// hidden again. Outputs with no item in this menu are skipped.
		for (EAudioOutput output : EAudioOutput.values()) {
			MenuItem item = menu.findItem(output.getMenuId());
			if (item != null) {
				item.setVisible(outputs.contains(output));
			}
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		for (EAudioOutput output : EAudioOutput.values()) {
			if (output.getMenuId() == item.getItemId()) {
				// If the output has gone away since the menu was shown, setAudioOutput finds no
				// matching device and changes nothing.
				getPresenter().setAudioOutput(output);
				return true;
			}
		}
		// Items that match no output go to the base class.
		return super.onMenuItemClick(item);
	}
}
