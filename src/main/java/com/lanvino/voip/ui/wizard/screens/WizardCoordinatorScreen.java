package com.lanvino.voip.ui.wizard.screens;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.uiframework.activities.ActivityResolver;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList;
import com.lanvino.voip.ui.wizard.presenters.WizardCoordinatorPresenter;

import java.util.ArrayList;
import java.util.List;

/**
 * The wizard's first screen: it shows the pending pages one after the other, each for a result
 * (PAGE_NEXT, PAGE_STAY or PAGE_KILL). After the last it opens what was first asked for (or the
 * main activity). Once the agreement is accepted, while the subscription licence is missing (the
 * main coordinator sends the user here then), the subscription pages follow the pending ones. A
 * licence lost meanwhile starts the pages over. Leaving a page with back closes the wizard.
 */
@Layout(R.layout.wizard_coordinator_screen)
public class WizardCoordinatorScreen extends AbstractScreen<WizardCoordinatorPresenter> {

	static final String KEY_PAGE_RESULT = "wizard_page_result";

	private final List<EWizardScreenList> mPages = new ArrayList<>();
	private int mIndex = -1;
	private boolean mPageShown;

	@Override
	public void onCreate(@Nullable Bundle config) {
		super.onCreate(config);
		setPages(getPresenter().getWizardList(true));
	}

	private void setPages(@NonNull EWizardScreenList[] pending) {
		mPages.clear();
		for (EWizardScreenList page : pending) {
			if (page != null) {
				mPages.add(page);
			}
		}
		Controllers controllers = Controllers.get();
		if (!mPages.contains(EWizardScreenList.EULA) && controllers.billing.isSubscriptionLicensingEnabled() && !controllers.license.isLicensed()) {
			mPages.add(EWizardScreenList.SUBSCRIPTION_INTRO);
			mPages.add(EWizardScreenList.SUBSCRIPTION);
		}
	}

	@Override
	public void onStart(@Nullable Bundle config) {
		super.onStart(config);
		getPresenter().subscribe(this);
		if (mPageShown) {
			// back from a page without its result
			getActivity().finish();
		} else {
			showNextPage();
		}
	}

	@Override
	public void onStop(boolean isFinishing) {
		super.onStop(isFinishing);
		if (!isFinishing) {
			getPresenter().unsubscribe();
		}
	}

	@Override
	public void onDestroy(boolean isFinishing) {
		super.onDestroy(isFinishing);
		if (isFinishing) {
			destroyPresenter();
		}
	}

	@Override
	public void onNewMessage(@NonNull Bundle message, @NonNull IScreenEnum sender) {
		EWizardScreenList how = (EWizardScreenList) message.getSerializable(KEY_PAGE_RESULT);
		if (how == EWizardScreenList.PAGE_KILL) {
			getPresenter().killApplication(); // which closes the activities
		} else if (how == EWizardScreenList.PAGE_NEXT) {
			mPageShown = false;
			getScreenManager().goUp(); // back here, which shows the next page
		}
	}

	@Override
	public void onPresenterEvent(@NonNull PresenterEvent event) {
		if (event.getType() == WizardCoordinatorPresenter.Events.RESTART_ACTIVITY) {
			// the licence was lost: the wizard starts over with the pages pending now (heard back here
			// between two pages, the next is the first of them)
			setPages(getPresenter().getWizardList(false));
			mIndex = -1;
		} else if (event.getType() == WizardCoordinatorPresenter.Events.CLOSE_ACTIVITY) {
			getActivity().finish();
		}
	}

	@NonNull
	@Override
	public Class<WizardCoordinatorPresenter> getPresenterClass() {
		return WizardCoordinatorPresenter.class;
	}

	private void showNextPage() {
		mIndex++;
		if (mIndex < mPages.size()) {
			mPageShown = true;
			showScreenForResult(mPages.get(mIndex));
			return;
		}
		// the wizard's business is done before the next activity asks whether it is
		destroyPresenter();
		Intent original = getActivity().getIntent().getParcelableExtra("ORIGINAL_INTENT");
		// the pages skipped (a permission not granted) wait for the next start, not for this hand-on
		getActivity().startActivity((original != null ? original
				: new Intent(getActivity(), ModuleClassFinder.instance.getMainActivityClass())).putExtra(ActivityResolver.ID_AVOID_WIZARD, true));
		getActivity().finish();
	}
}
