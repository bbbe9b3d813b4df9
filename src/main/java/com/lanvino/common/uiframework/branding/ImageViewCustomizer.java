/*
 * Styles an ImageView by background setting and tag. CIB only tints the existing background. Other
 * tags get a new background with an optional border and, unless excluded, an image recolored as a
 * state drawable in a contrast color. The color rules follow EditTextCustomizer, except that
 * inverse mode always switches the fill to the brand default color.
 */
package com.lanvino.common.uiframework.branding;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;

/**
 * Customizes the background of an image view and colors its image
 * with the contrast color, depending on the tag
 */
public final class ImageViewCustomizer extends AbstractCustomizer
{
	private final String LOG_TAG = "ImageViewCustomizer";
	
	private ISettingsReader<ESetting> mSettings;
	private Coloring mColoring;
	
	public ImageViewCustomizer(ISettingsReader<ESetting> settings, Coloring coloring)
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
			Log.e(LOG_TAG, "Target should be set prior to this call");
			return;
		}
		
		int contrastColor = 0;
		
		int backgroundColor = mBackgroundColor == null ? 0 : Coloring.decodeColor(mSettings.getStr(mBackgroundColor));

		// CIB recolors the existing background drawable in place of creating a new one, and the
		// image itself is left as it is.
		if (mTag == Tag.CIB)
		{
			Drawable backgroundDraw = mTarget.getBackground();
			Drawable coloredBg = mColoring.colorDrawable(backgroundDraw, backgroundColor);
			mTarget.setBackground(coloredBg);
			
		} else 
		{
			if (mIsInverse)
			{
				// The contrast comes from the configured background before the fill becomes the
				// brand default; unlike the EditText rules, no tag is exempt from that switch
				// here.
				contrastColor = Coloring.getContrastColor(backgroundColor);
				backgroundColor = Coloring.decodeColor(mSettings.getStr(ESetting.ColorBrandDefault));
			}
			else if(mTag == Tag.PNFC)
			{
				contrastColor = Coloring.decodeColor(mSettings.getStr(ESetting.ColorPhoneNumberText));
			}
			else
			{			
				contrastColor =  mForegroundColor == null ? Color.BLACK :  Coloring.decodeColor(mSettings.getStr(mForegroundColor));
			}
		
			// Only OSO, FCS and PNFC get a border, and it takes the color from before the FCS and
			// PNFC fill swap below.
			int borderColor = ((mTag == Tag.OSO || 
							mTag == Tag.FCS ||
							mTag == Tag.PNFC) ? backgroundColor : 0);
			
			if(mTag == Tag.FCS)
			{
				backgroundColor = Coloring.decodeColor(mSettings.getStr(ESetting.ColorBrandDefault));
			}
			else if(mTag == Tag.PNFC)
			{
				backgroundColor = Coloring.decodeColor(mSettings.getStr(ESetting.ColorPhoneSelection));
			}
			
			// DNCB keeps the view's current background; only the image may change.
			if(mTag != Tag.DNCB)
			{
				Drawable bgDrawable = Coloring.createBackgroundDrawable(borderColor, backgroundColor);
				mTarget.setBackground(bgDrawable);
			}
			
			// a transparent contrast color leaves the image as it is
			if(contrastColor != 0)
			{
				// DNCF images are never recolored, and URIS images are left alone when the raw
				// logo setting is on.
				if ((mTag == Tag.DNCF) || 
					mTag == Tag.CIB || 
					(mTag == Tag.URIS && mSettings.getBool(ESetting.UseRawLogoImages) == true))
				{
					// do nothing
				}
				else
				{
					// The new drawable is built from the current image, so the target must already
					// hold its image when applyChanges runs.
					Drawable src = ((ImageView)mTarget).getDrawable();
					((ImageView)mTarget).setImageDrawable(mColoring.createContrastStateDrawable(contrastColor, backgroundColor, src));
				}
			}
		}
	}
}
