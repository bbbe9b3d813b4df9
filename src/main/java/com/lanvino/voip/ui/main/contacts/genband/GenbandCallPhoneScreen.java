/*
 * Phone call screen that adds push-to-cell and voice mail buttons and hides the answer option when
 * the presenter says to. The buttons and their container are injected from the layout. The answer
 * check runs once, on creation.
 */
package com.lanvino.voip.ui.main.contacts.genband;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.ColorView;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.screens.CallPhoneScreen;

@Layout(R.layout.call_activity_call_screen_v2)
public class GenbandCallPhoneScreen extends CallPhoneScreen<GenbandCallPhonePresenter>
{
	/**
	 * Both buttons are clickable and use ColorCallText as their foreground color. They share tag 9
	 * with the other colored views.
	 */
	@Clickable
	@ColorView(fore = ESetting.ColorCallText, tag = 9)
	@InjectView(R.id.call_screen_push_to_cell)
	public ImageView mPushToCell;
	@Clickable
	@ColorView(fore = ESetting.ColorCallText, tag = 9)
	@InjectView(R.id.call_screen_voice_mail)
	public ImageView mVoiceMail;

	@InjectView(R.id.call_screen_voice_push_container)
	private ViewGroup mVoicePushContainer;

	@NonNull
	@Override
	public Class<GenbandCallPhonePresenter> getPresenterClass() {
		return GenbandCallPhonePresenter.class;
	}

	@MainThread
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate. Only the right option of the answer panel is hidden.
		if(getPresenter().shouldHideAnswerButton())
			mAnswerPanel.setRightOptionVisible(false);
	}
}
