package com.lanvino.voip.ui.main;

import android.support.annotation.NonNull;
import android.view.MenuItem;

import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IDefaultMenuProvider;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EScreenList;

/**
 * The launcher: the main coordinator (for phones or for tablets) with the tabs, the dialer first.
 * Its menu (exit, sign out), offered to the screens, is handled by the coordinator.
 */
public class MainActivity extends AbstractActivity implements IDefaultMenuProvider {

	@NonNull
	@Override
	protected IScreenEnum getStartScreen() {
		return AndroidUtils.Screen.isTablet(this) ? EScreenList.TABLET_COORDINATOR : EScreenList.PHONE_COORDINATOR;
	}

	@Override
	public int getMenuId() {
		return R.menu.main_menu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		AbstractScreen screen = getNewScreenManager().getCurrentScreen();
		return screen != null && screen.onMenuItemClick(item) || super.onOptionsItemSelected(item);
	}
}
