package com.lanvino.voip.ui.call.helpers;

import android.view.View;

/**
 * What a presenter decides about one view of the call screens (its visibility and whether it can
 * be used); the screen applies it to the view.
 */
public class ViewProperties {

	private int mVisibility = View.VISIBLE;
	private boolean mEnabled = true;

	public void setVisibility(int visibility) {
		mVisibility = visibility;
	}

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	public void applyTo(View view) {
		view.setVisibility(mVisibility);
		view.setEnabled(mEnabled);
	}
}
