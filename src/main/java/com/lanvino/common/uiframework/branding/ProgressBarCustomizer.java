/*
 * Tints a progress bar with the color read from the foreground setting. applyChanges decodes that
 * setting for the target and hands the color to colorize, which is static and can also be called
 * directly with any ProgressBar and color.
 */
package com.lanvino.common.uiframework.branding;

import android.annotation.SuppressLint;
import android.graphics.PorterDuff;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;

public class ProgressBarCustomizer extends AbstractCustomizer
{

	private final static String LOG_TAG = "ProgressBarCustomizer";
	private ISettingsReader<ESetting> mSettings;

	public ProgressBarCustomizer(@NonNull ISettingsReader<ESetting> aSettings)
	{
		mSettings = aSettings;
	}

	@Override
	@SuppressLint("NewApi")
	public void applyChanges()
	{
		// Without a target there is nothing to cast or color, so the call only logs and returns.
		if (mTarget == null) {
			Log.e(LOG_TAG, "Target should be set prior to this call");
			return;
		}

		colorize((ProgressBar)mTarget, Coloring.decodeColor(mSettings.getStr(mForegroundColor)));
	}

	public static void colorize(ProgressBar aProgressBar, @ColorInt int aColor)
	{
		// SRC_IN keeps each drawable's own shape and alpha and replaces only its color. Null
		// drawables are skipped, and a SeekBar's thumb is tinted too so it matches the track.
		if (aProgressBar.getProgressDrawable() != null)
			aProgressBar.getProgressDrawable().setColorFilter(aColor, PorterDuff.Mode.SRC_IN);
		if (aProgressBar.getIndeterminateDrawable() != null)
			aProgressBar.getIndeterminateDrawable().setColorFilter(aColor, PorterDuff.Mode.SRC_IN);
		if ((aProgressBar instanceof SeekBar) && (((SeekBar)aProgressBar).getThumb() != null))
			((SeekBar)aProgressBar).getThumb().setColorFilter(aColor, PorterDuff.Mode.SRC_IN);
	}

}
