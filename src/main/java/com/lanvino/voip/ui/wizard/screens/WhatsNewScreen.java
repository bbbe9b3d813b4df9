/*
 * Pages through the presenter's What's New entries by index, marking each entry seen as it is
 * shown, so the right button reads done once none is left unseen. Both buttons end in close(),
 * which stores the setting through the presenter before reporting PAGE_NEXT to the coordinator.
 * mPages is set once in onCreate, and mIndex is advanced only by the right button.
 */
package com.lanvino.voip.ui.wizard.screens;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.wizard.WhatsNewInfo;
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList;
import com.lanvino.voip.ui.wizard.presenters.WhatsNewPresenter;

import java.util.List;

/**
 * The What's New pages, one after the other: the right button shows the next page, then closes
 * once every page was seen; skip (shown for more than one page) closes at once. Closing records
 * that this version's What's New was completed.
 */
@Layout(R.layout.wizard_whats_new_screen)
public class WhatsNewScreen extends WizardPageScreen<WhatsNewPresenter> {

	@InjectView(R.id.wizard_whats_new_image)
	private ImageView mImage;

	private List<WhatsNewInfo> mPages;
	private int mIndex;

	@Override
	public void onCreate(@Nullable Bundle config) {
		super.onCreate(config);
		// An empty list shows nothing, because showPage returns early, and allSeen is then true,
		// so the first right press closes.
		mPages = getPresenter().getData();
		mLeftButton.setText(R.string.tSkip);
		mLeftButton.setVisibility(getPresenter().shouldShowSkipButton() ? View.VISIBLE : View.INVISIBLE);
		mRightButton.setTextColor(getPresenter().getNavBarContrastColor());
		showPage();
	}

	@Override
	public void onDestroy(boolean isFinishing) {
		super.onDestroy(isFinishing);
		destroyPresenter();
	}

	private void showPage() {
		if (mPages.isEmpty()) {
			return;
		}
		// mIndex stays in range: pages are shown in order, and the index is advanced only while
		// some page is unseen, which must lie after it.
		WhatsNewInfo page = mPages.get(mIndex);
		page.setSeen(true);
		mImage.setImageResource(page.getDrawableId());
		mTitle.setText(page.getTitle());
		mText.setText(page.getDescription());
		// With three pages, the button reads next on the first two and done on the third.
		mRightButton.setText(allSeen() ? R.string.tDone : R.string.tNext);
	}

	private boolean allSeen() {
		for (WhatsNewInfo page : mPages) {
			if (!page.isSeen()) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onLeftClicked() {
		close();
	}

	@Override
	protected void onRightClicked() {
		if (allSeen()) {
			close();
		} else {
			mIndex++;
			showPage();
		}
	}

	private void close() {
		getPresenter().storeWhatsNewSetting();
		pageDone(EWizardScreenList.PAGE_NEXT);
	}

	@NonNull
	@Override
	public Class<WhatsNewPresenter> getPresenterClass() {
		return WhatsNewPresenter.class;
	}
}
