/*
 * Styles an EditText by working out its background fill, border and text color from the settings
 * and tag, then attaching a ColoringTouchListener for its compound drawables. In inverse mode the
 * text takes the contrast of the background setting, and the fill becomes the brand default color.
 * PNFC uses the phone settings; in every other case the text uses the foreground setting, or black
 * when that setting is not set.
 */
package com.lanvino.common.uiframework.branding;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.widget.EditText;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;

/**
 * This customizer colors the background, text and compound drawables
 * of an EditText according to the branding settings
 */
public class EditTextCustomizer extends AbstractCustomizer
{
	private static final String LOG_TAG = "EditTextCustomizer";
	
	private ISettingsReader<ESetting> mSettings;
	
	public EditTextCustomizer(@NonNull ISettingsReader<ESetting> settings)
	{
		this.mSettings = settings;
	}
	
	@SuppressLint("NewApi")
	@Override
	public void applyChanges()
	{
		if (mTarget == null)
		{
			Log.e(LOG_TAG, "Target should be set prior to this call");
			return;
		}
		
		int contrastColor;
		
		// A missing background setting gives 0, a fully transparent color.
		int background = mBackgroundColor == null ? 0 : Coloring.decodeColor(mSettings.getStr(mBackgroundColor));

		
		if (mIsInverse)
		{
			// The contrast is taken from the configured background before the fill is replaced, so
			// inverse text is readable against the configured color, not against the brand
			// default.
			contrastColor = Coloring.getContrastColor(background);
			
			// option selector outline and selected field keep their own background
			if(mTag != Tag.OSO && mTag != Tag.FCS)
			{
				background = Coloring.decodeColor(mSettings.getStr(ESetting.ColorBrandDefault));
			}
		}
		else if(mTag == Tag.PNFC)
		{
			contrastColor = Coloring.decodeColor(mSettings.getStr(ESetting.ColorPhoneNumberText));
		}
		else
		{			
			contrastColor = mForegroundColor == null ? Color.BLACK : Coloring.decodeColor(mSettings.getStr(mForegroundColor));
		}
		
		// Only OSO, FCS and PNFC get a border, and it takes the background as computed so far. FCS
		// and PNFC swap the fill only after this line, so their border keeps the configured color
		// while the fill changes.
		int borderColor = ((mTag == Tag.OSO ||
							mTag == Tag.FCS ||
							mTag == Tag.PNFC) ? background : 0);
		
		if(mTag == Tag.FCS)
		{
			background = Coloring.decodeColor(mSettings.getStr(ESetting.ColorBrandDefault));
		}
		else if(mTag == Tag.PNFC)
		{
			background = Coloring.decodeColor(mSettings.getStr(ESetting.ColorPhoneSelection));
		}

		
		// The current background's bounds are carried over to the new drawable. The value is null
		// when the view has no background.
		Rect bds = mTarget.getBackground() != null ? mTarget.getBackground().getBounds() : null;
		
		Drawable bgDrawable = Coloring.createBackgroundDrawable(borderColor, background, bds);
		mTarget.setBackground(bgDrawable);

		if (mTag == Tag.OSO) 
		{
			if (mIsInverse) 
			{
				((EditText)mTarget).setTextColor(Coloring.getContrastColor(background));
			}
			else
			{
				((EditText)mTarget).setTextColor(contrastColor);
			}
		}
		else 
		{ 
			((EditText)mTarget).setTextColor(Coloring.createContrastStateColors(contrastColor, background));
		}

		// The listener gets the final background as its contrast color, so pressed compound
		// drawables switch to the contrast of the fill.
		mTarget.setOnTouchListener(new ColoringTouchListener((EditText)mTarget, contrastColor, background));
	}
}
