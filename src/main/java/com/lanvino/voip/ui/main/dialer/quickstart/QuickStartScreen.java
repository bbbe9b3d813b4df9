/*
 * Shows the quick start list and passes each tap to the presenter, along with the dialer's number
 * taken from the KEY_PHONE_NUMBER entry of the config. It receives presenter events only while
 * started. Each event's bundle is published as the screen's result before the screen returns to
 * the dialer.
 */
package com.lanvino.voip.ui.main.dialer.quickstart;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.lists.iconized.IconizedListAdapter;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EScreenList;

/**
 * The dialer's quick start menu: a tap on an item does its action, answers the dialer and goes back
 * to it; the voicemail item then opens the voicemail screen.
 */
@Layout(R.layout.quick_start_screen)
public class QuickStartScreen extends AbstractScreen<QuickStartPresenter> {

	@InjectView(R.id.quick_start_list)
	private RecyclerView mList;

	@NonNull
	@Override
	public Class<? extends QuickStartPresenter> getPresenterClass() {
		return QuickStartPresenter.class;
	}

	@MainThread
	@Override
	public void onCreate(@Nullable Bundle config) {
		super.onCreate(config);
		// The number is read once, at creation, and every tap uses that value. It is null when
		// there is no config.
		String number = config != null ? config.getString("KEY_PHONE_NUMBER") : null;
		IconizedListAdapter adapter = new IconizedListAdapter(mList);
		adapter.setDataProvider(getPresenter().getDataProvider());
		adapter.setShowIcons(true);
		adapter.setOnItemClickListener((view, position) -> getPresenter().choose(position, number));
		mList.setLayoutManager(new LinearLayoutManager(getActivity()));
		mList.setAdapter(adapter);
	}

	@MainThread
	@Override
	public void onStart(@Nullable Bundle config) {
		super.onStart(config);
		// Events fired while the screen is stopped are not delivered here, because of this
		// subscribe and the unsubscribe in onStop.
		getPresenter().subscribe(this);
	}

	@MainThread
	@Override
	public void onStop(boolean isFinishing) {
		super.onStop(isFinishing);
		getPresenter().unsubscribe();
	}

	@MainThread
	@Override
	public void onDestroy(boolean isFinishing) {
		super.onDestroy(isFinishing);
		// the next menu is built afresh, for the state it opens in
		destroyPresenter();
	}

	@Override
	public void onPresenterEvent(@NonNull PresenterEvent event) {
		// The result is published before leaving, so the dialer gets the answer. Voicemail is
		// opened only after goUp, so it opens on top of the dialer rather than over this menu.
		publishResult((Bundle) event.getData());
		mCoordinator.flow().goUp();
		if (event.getType() == QuickStartPresenter.Events.OPEN_VOICEMAIL) {
			mCoordinator.flow().goTo(EScreenList.VOICEMAIL);
		}
	}
}
