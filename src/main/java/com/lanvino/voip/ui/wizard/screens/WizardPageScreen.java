package com.lanvino.voip.ui.wizard.screens;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList;

/**
 * A wizard page: a title, a text and two buttons (left and right). A page tells the wizard
 * coordinator how it ended with {@link #pageDone}; shown outside the wizard it just closes.
 */
public abstract class WizardPageScreen<P extends AbstractPresenter> extends AbstractScreen<P> {

	@InjectView(R.id.wizard_page_title)
	protected TextView mTitle;
	@InjectView(R.id.wizard_page_text)
	protected TextView mText;
	@Clickable
	@InjectView(R.id.wizard_page_left)
	protected Button mLeftButton;
	@Clickable
	@InjectView(R.id.wizard_page_right)
	protected Button mRightButton;

	protected void setTexts(@StringRes int title, @StringRes int text, @StringRes int left, @StringRes int right) {
		mTitle.setText(title);
		mText.setText(text);
		mLeftButton.setText(left);
		mRightButton.setText(right);
	}

	@Override
	public void onClick(@NonNull View view) {
		if (view == mLeftButton) {
			onLeftClicked();
		} else if (view == mRightButton) {
			onRightClicked();
		}
	}

	/** By default the left button skips the page. */
	protected void onLeftClicked() {
		pageDone(EWizardScreenList.PAGE_NEXT);
	}

	protected abstract void onRightClicked();

	/**
	 * @param how PAGE_NEXT to go on, PAGE_STAY to stay, PAGE_KILL to leave the app
	 */
	protected void pageDone(@NonNull EWizardScreenList how) {
		if (shouldPublishResult()) {
			Bundle result = new Bundle();
			result.putSerializable(WizardCoordinatorScreen.KEY_PAGE_RESULT, how);
			publishResult(result);
		} else if (how != EWizardScreenList.PAGE_STAY) {
			mCoordinator.flow().goUp();
		}
	}
}
