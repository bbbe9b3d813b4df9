/*
 * Styles an answer view from the two color settings: the background setting fills the view, the
 * foreground setting colors the circle lines, and the ripple lines take the contrast color of the
 * background. Both settings are read without a null check, so setBackgroundColor and
 * setForegroundColor must both be called before applyChanges.
 */
package com.lanvino.common.uiframework.branding;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.customelements.answer.AnswerView;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;

public class AnswerViewCustomizer extends AbstractCustomizer
{
	private static final String TAG = "ViewGroupCustomizer";
	
	private ISettingsReader<ESetting> mSettings;
	
	public AnswerViewCustomizer(@NonNull ISettingsReader<ESetting> settings)
	{
		mSettings = settings;
	}

	@Override
	public void applyChanges()
	{
		if (mTarget == null)
		{
			Log.e(TAG, "Target should be set prior to this call");
			return;
		}
		
		int bgColor = Coloring.decodeColor(mSettings.getStr(mBackgroundColor));
		// The ripple color is derived from the background rather than from the foreground setting,
		// so the ripples stay readable on whatever background is configured.
		int ripplesColor = Coloring.getContrastColor(bgColor);
		int circleLinesColor = Coloring.decodeColor(mSettings.getStr(mForegroundColor));
		
		// The cast relies on the factory pairing this customizer only with AnswerView targets.
		AnswerView view = (AnswerView)mTarget;
		view.setBackgroundColor(bgColor);
		view.setRippleLineColor(ripplesColor);
		view.setCircleLineColor(circleLinesColor);
	}
}
