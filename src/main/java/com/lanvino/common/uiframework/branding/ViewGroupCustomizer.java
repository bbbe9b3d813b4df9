/*
 * Restyles one target view group from colors read through a settings reader, choosing the look by
 * the target's integer tag. The constructor stores the settings and a Coloring helper and reads a
 * ripple radius from resources. The target and tag must be set before applyChanges is called. Tags
 * 6, 10, 11, 12 and 18 each have their own handling, which can also recolor child text or image
 * views by position; any other tag gets only a background built from the optional background color
 * setting.
 */
package com.lanvino.common.uiframework.branding;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;

public class ViewGroupCustomizer extends AbstractCustomizer
{
	private static final String LOG_TAG = "ViewGroupCustomizer";
	private Coloring mFactory;
	/**
	 * Pixel size of the normal icon dimension, used as the ripple radius in createUnboundedRipple.
	 */
	private final int mUnboundedRippleSize;
	private ISettingsReader<ESetting> mSettings;
	
	public ViewGroupCustomizer(@NonNull Context ctx, @NonNull ISettingsReader<ESetting> settings, Coloring factory) {
		mFactory = factory;
		mSettings = settings;
		// The dimension is read before the settings check, so a null settings reader still reaches
		// this line before the exception.
		mUnboundedRippleSize = ctx.getResources().getDimensionPixelSize(R.dimen.icon_size_normal);
		
		if ( mSettings == null ) {
            throw new IllegalArgumentException("Controllers must be non-null!");
        }
	}

	@Override
	@SuppressLint("NewApi")
	public void applyChanges() {
		// Without a target there is nothing to style, so the call logs and leaves everything
		// unchanged.
		if(mTarget==null)
		{
			Log.e(LOG_TAG, "Target should be set prior to this call");
			return;
		}
		
		if (mTag == 6 || mTag == 10 || mTag == 11 || mTag == 12 || mTag == 18) {
			if (mTag == 6) {
				
				int backgroundColor = Coloring.decodeColor(mSettings.getStr(ESetting.ColorCallKeypadBackground));
				int selColor = Coloring.decodeColor(mSettings.getStr(ESetting.ColorPhoneSelection));
				int textColor = Coloring.decodeColor(mSettings.getStr(ESetting.ColorCallText));
				
				// Keeps the RGB channels but forces alpha to 130, so a setting of 0xFF336699
				// becomes 0x82336699.
				backgroundColor = Color.argb(130, Color.red(backgroundColor), Color.green(backgroundColor), Color.blue(backgroundColor)); //set transparency for background 
				selColor = Color.argb(130, Color.red(selColor), Color.green(selColor), Color.blue(selColor)); //set transparency for selection 
				// Reuses the current background's bounds when there is one, passing null
				// otherwise.
				Drawable drawable = Coloring.createBackgroundDrawable(backgroundColor, selColor, mTarget.getBackground() != null ? mTarget.getBackground().getBounds() : null);
				ColorStateList contrastColor = Coloring.createContrastStateColors(textColor, selColor);
				mTarget.setBackgroundDrawable(drawable);
				// The layout must have TextViews at child indexes 0 and 1; any other child type
				// throws ClassCastException here.
				TextView tvNumber = (TextView) ((ViewGroup)mTarget).getChildAt(0);
				TextView tvLetters = (TextView) ((ViewGroup)mTarget).getChildAt(1);
				tvNumber.setTextColor(contrastColor);
				tvLetters.setTextColor(contrastColor);
				
			} else if (mTag == 10) {
				@SuppressWarnings("unused")
				int backgroundColor = Coloring.decodeColor(mSettings.getStr(ESetting.ColorPhoneBackground));
				int selColor = Coloring.decodeColor(mSettings.getStr(ESetting.ColorPhoneSelection));
				int textColor = Coloring.decodeColor(mSettings.getStr(ESetting.ColorPhoneText));
				// Background and selection are both replaced by a ripple in the selection color,
				// so the decoded background value is never applied.
				Drawable drawable = createUnboundedRipple(selColor);
				
				mTarget.setBackgroundDrawable(drawable);
				// The type of the first child picks the branch: text children get contrast text
				// colors, otherwise child 0 must be an ImageView whose drawable is tinted.
				if((((ViewGroup)mTarget).getChildAt(0)) instanceof TextView){
					TextView tv = (TextView) ((ViewGroup)mTarget).getChildAt(0);
					// When child 0 is a TextView, child 1 must also be a TextView.
					TextView tvSubtext = (TextView) ((ViewGroup)mTarget).getChildAt(1);
					ColorStateList cstlTextColor = Coloring.createContrastStateColors(textColor, selColor);
					tv.setTextColor(cstlTextColor);
					tvSubtext.setTextColor(cstlTextColor);
				}else{
					ImageView img = (ImageView) ((ViewGroup)mTarget).getChildAt(0);
					img.setImageDrawable(mFactory.createContrastStateDrawable(textColor, selColor, img.getDrawable()));					
				}
			} else if (mTag == 11) {
				@SuppressWarnings("unused")
				int backgroundColor = Coloring.decodeColor(mSettings.getStr(ESetting.ColorPhoneBackgroundExt));
				int selColor = Coloring.decodeColor(mSettings.getStr(ESetting.ColorPhoneSelection));
				int textColor = Coloring.decodeColor(mSettings.getStr(ESetting.ColorPhoneText));
				Drawable drawable = createUnboundedRipple(selColor);
				
				mTarget.setBackgroundDrawable(drawable);
				ImageView img = (ImageView) ((ViewGroup)mTarget).getChildAt(0);
				img.setImageDrawable(mFactory.createContrastStateDrawable(textColor, selColor, img.getDrawable()));
				
				
			} else if (mTag == 12) {
				int backgroundColor = Coloring.decodeColor(mSettings.getStr(ESetting.ColorPhoneCall)); // always use the call color regardless of call status
				
				// Selection and icon colors both come from the call color: the selection is a
				// lightened version of it, and the icon uses its contrast color.
				int selColor = Coloring.lightenColor(backgroundColor);
				int textColor = Coloring.getContrastColor(backgroundColor);
				
				Drawable drawable = Coloring.createBackgroundDrawable(backgroundColor, selColor, mTarget.getBackground()!=null?mTarget.getBackground().getBounds():null); 
				mTarget.setBackgroundDrawable(drawable);
				ImageView img = (ImageView) ((ViewGroup)mTarget).getChildAt(0);
				img.setImageDrawable(mFactory.createContrastStateDrawable(textColor, selColor, img.getDrawable()));
			}  else if (mTag == 18) {
				
				// Picking and applying main background color.
				int backgroundColor = 0;
				// With no background setting the color stays 0, which is fully transparent in
				// ARGB.
				if (mBackgroundColor != null) {
					String encodedColor = mSettings.getStr(mBackgroundColor);
					backgroundColor = Coloring.decodeColor(encodedColor);
				}
				
				Drawable bkgDrawable = mTarget.getBackground();
				// The existing background and the chosen color go to the factory, and its result
				// replaces the background.
				Drawable mainBkgDrawable = mFactory.colorDrawable(bkgDrawable, backgroundColor);				
				mTarget.setBackground(mainBkgDrawable);
			}
		} else {//other fields
			
			// Picking and applying main background color.
			int backgroundColor = 0;
			if (mBackgroundColor != null) {
				String encodedColor = mSettings.getStr(mBackgroundColor);
				backgroundColor = Coloring.decodeColor(encodedColor);
			}
			int contentColor = 0;
			
			// Only tag 5 copies the background color into the content color; for every other tag
			// the content color stays 0.
			if (mTag == 5) {
				contentColor = backgroundColor;
			}
			
			Drawable mainBkgDrawable;
			if (mTag == 5) {
				mainBkgDrawable = new ColorDrawable(contentColor);
				mTarget.setBackground(mainBkgDrawable);
			} else {
				// Passes content color 0 first and the configured color second, in the same order
				// as the other two-color calls.
				mainBkgDrawable = Coloring.createBackgroundDrawable(contentColor, backgroundColor);
				mTarget.setBackground(mainBkgDrawable);
			}
			
		}
	}
	 
	@NonNull
	private Drawable createUnboundedRipple(int selColor) {
		// With neither content nor a mask layer, the ripple is unbounded and not clipped to the
		// view.
		Drawable drawable = new RippleDrawable(ColorStateList.valueOf(selColor), null, null);
		// Setting an explicit radius needs API 23 or later; on older versions the ripple keeps its
		// default radius.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			((RippleDrawable)drawable.getCurrent()).setRadius(mUnboundedRippleSize);
		return drawable;
	}
}
