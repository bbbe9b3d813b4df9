/*
 * Tints the floating action button's background with the background setting and replaces its icon
 * with a state drawable built from the contrast of that color.
 */
package com.lanvino.common.uiframework.branding;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;

public class FloatingActionButtonCustomizer extends AbstractCustomizer
{
	private static final String TAG = "FloatingActionButtonCustomizer";
	
	private ISettingsReader<ESetting> mSettings;
	private Coloring mColoring;

	public FloatingActionButtonCustomizer(@NonNull ISettingsReader<ESetting> settings, Coloring coloring)
	{		
		mSettings = settings;
		mColoring = coloring;
	}
	
	@SuppressLint("NewApi")
	@Override
    public void applyChanges()
	{
		if (mTarget == null)
		{
			Log.e(TAG, "Target should be set prior to this call");
			return;
		}
		
		FloatingActionButton target = (FloatingActionButton) mTarget;

        // The background setting is read without a null check, so setBackgroundColor must be
        // called before applyChanges.
        int rgbColor = Coloring.decodeColor(mSettings.getStr(mBackgroundColor));
		int plusIconColor = Coloring.getContrastColor(rgbColor);
        Drawable plusIcon = mColoring.createContrastStateDrawable(plusIconColor, rgbColor, target.getDrawable());

        // A tint list recolors the existing background instead of replacing it, and valueOf
        // applies the same color in every state.
        target.setBackgroundTintList(ColorStateList.valueOf(rgbColor));
        target.setImageDrawable(plusIcon);
	}
}
