package com.lanvino.voip.ui.main.dialer;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.view.View;

import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;

/**
 * The dialer's do-not-disturb dialog (devices that silence calls unless the app may access
 * do-not-disturb): it explains, and opens the system's do-not-disturb access; closing it lets the
 * dialer place the call.
 */
@Layout(R.layout.dnd_screen)
public class DndScreen extends AbstractScreen<DialerPresenter> {

	@Clickable
	@InjectView(R.id.dnd_screen_open)
	private View mOpen;

	@Clickable
	@InjectView(R.id.dnd_screen_cancel)
	private View mCancel;

	@NonNull
	@Override
	public Class<? extends DialerPresenter> getPresenterClass() {
		return DialerPresenter.class;
	}

	@Override
	public void onClick(@NonNull View view) {
		super.onClick(view);
		if (view.getId() == R.id.dnd_screen_open) {
			try {
				getActivity().startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
			} catch (ActivityNotFoundException e) {
				Log.w("DndScreen", "No do-not-disturb access settings on this device");
			}
		}
		dismissScreenHolderDialog();
	}
}
