/*
 * Builds a presenter's permission helper on first request and returns that same instance
 * afterwards, keeping the presenter it was made for.
 */
package com.lanvino.common.uiframework.presenters;

import android.support.annotation.NonNull;

import com.lanvino.common.modules.BriaGraph;

/**
 * What a presenter builds only when first asked for.
 */
public final class AbstractPresenterLazies {
	@NonNull
	private final AbstractPresenter mAbstractPresenter;
	private AbstractPresenterPermissionHelper mPermissionHelper;

	AbstractPresenterLazies(@NonNull AbstractPresenter presenter) {
		mAbstractPresenter = presenter;
	}

	@NonNull
	public AbstractPresenter getAbstractPresenter() {
		return mAbstractPresenter;
	}

	@NonNull
	public AbstractPresenterPermissionHelper getPermissionHelper() {
		if (mPermissionHelper == null) {
			// The request function gets this holder, not the presenter, so it reaches the
			// presenter through getAbstractPresenter.
			mPermissionHelper = new AbstractPresenterPermissionHelper(BriaGraph.INSTANCE.getPermissionChecker(),
					new RequestPermissionsFunction(this));
		}
		return mPermissionHelper;
	}
}
