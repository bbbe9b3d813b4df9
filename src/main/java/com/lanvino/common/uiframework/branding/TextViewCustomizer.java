/*
 * Colors a TextView or Button target, choosing the scheme from the inherited tag, inverse flag and
 * color settings. Tag 17 gets a button treatment and returns early. Every other tag goes through
 * one shared block that picks a foreground, a background and a second background color, then sets
 * the background and text color. The block finishes by installing a ColoringTouchListener with the
 * final foreground and background.
 */
package com.lanvino.common.uiframework.branding;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.widget.Button;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;

public class TextViewCustomizer extends AbstractCustomizer {
	private final static String LOG_TAG = "TextViewCustomizer";
	private ISettingsReader<ESetting> mSettings;

	public TextViewCustomizer(@NonNull ISettingsReader<ESetting> aSettings)
	{
		mSettings = aSettings;
	}

	@Override
	@SuppressLint("NewApi")
	public void applyChanges()
	{
		if (mTarget == null) {
			Log.e(LOG_TAG, "Target should be set prior to this call");
			return;
		}
		
		int bgColor;
		int fgColor=Color.BLACK;
		
		// Tag 17 casts the target to Button. The second color for both the background drawable and
		// the text state list is the background lightened three times.
		if (mTag == 17) {
			bgColor 	=  Coloring.decodeColor(mSettings.getStr(mBackgroundColor != null ? mBackgroundColor : ESetting.ColorBrandDefault));
			fgColor    	=  Coloring.getContrastColor(bgColor); 
			int navBgColor= Coloring.lightenColor(Coloring.lightenColor(Coloring.lightenColor(bgColor)));
			
			Drawable backgroundDrawable = Coloring.createBackgroundDrawable(bgColor, navBgColor);
			ColorStateList fgColorStateList = Coloring.createContrastStateColors(fgColor, navBgColor);
			
			((Button)mTarget).setTextColor(fgColorStateList);
			mTarget.setBackground(backgroundDrawable);
			return;
		}

		{
			bgColor   = mBackgroundColor == null ? Color.TRANSPARENT
							: Coloring.decodeColor(mSettings.getStr(mBackgroundColor));

			// In inverse mode the foreground is the contrast of the background read above. For
			// tags other than 8, 5, 4, 9 and 16, the background is then replaced by the brand
			// default, so the foreground and background can come from different settings.
			if (mIsInverse) {
				fgColor    	= Coloring.getContrastColor(bgColor);
				if (( mTag != 8) &&
					( mTag != 5) &&
					( mTag != 4) &&
					( mTag != 9) &&
					( mTag != 16) ) {
					bgColor    	= Coloring.decodeColor(mSettings.getStr(ESetting.ColorBrandDefault));
				}
			} else {
				fgColor		= mForegroundColor == null ? Color.BLACK
								: Coloring.decodeColor(mSettings.getStr(mForegroundColor));
			}
			
			int navBgColor = Color.TRANSPARENT;
			if (( mTag == 8) || 
				( mTag == 5) || 
				( mTag == 4) ||
				( mTag == 9) ||
				( mTag == 16)){
				navBgColor = bgColor;
			}

			// Tags 9 and 16 keep the original background as navBgColor and switch bgColor to the
			// selection color. For example, tag 9 ends with createBackgroundDrawable(original
			// background, selection color) below.
			if ((mTag == 9) || (mTag == 16)) {
				bgColor = Coloring.decodeColor(mSettings.getStr(ESetting.ColorSelection));
			}
			
			if ((( mTag == 5) || (mTag == 8)) && mIsInverse) {
				mTarget.setBackgroundColor(Color.TRANSPARENT);
			} else if ((mTag == 5) || (mTag == 4)) {
				mTarget.setBackgroundColor(navBgColor);
			} else if (mTag == 16 && mTarget.getBackground() != null) {
				mTarget.setBackground(Coloring.createBackgroundDrawable(navBgColor, bgColor, mTarget.getBackground().getBounds()));
			} else if (mTag != 8){
				mTarget.setBackground(Coloring.createBackgroundDrawable(navBgColor, bgColor));
			}				

			if (mTag == 4) {
				((TextView)mTarget).setTextColor(Coloring.decodeColor(mSettings.getStr(ESetting.ColorCallText)));
			} else if (mTag == 5) {
				if (mIsInverse) {
					((TextView) mTarget).setTextColor(Coloring.getContrastColor(bgColor));
				} else {
					((TextView) mTarget).setTextColor(fgColor);
				}
			} else {
				((TextView)mTarget).setTextColor(Coloring.createContrastStateColors(fgColor, bgColor));
			}

			// For tag 4 the touch listener gets the contrast of the background, not the call text
			// color set above.
			if (mTag == 4) {
				fgColor = Coloring.getContrastColor(bgColor);
			}
			mTarget.setOnTouchListener(new ColoringTouchListener((TextView) mTarget, fgColor, bgColor));
		}
	}

}
