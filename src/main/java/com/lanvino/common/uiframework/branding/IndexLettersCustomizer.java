/*
 * Colors an index letters view with brand-tint text on a brand-default background; the colors and
 * tag set through the setters are not read.
 */
package com.lanvino.common.uiframework.branding;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.customelements.internal.views.indexer.IndexLettersView;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;

public class IndexLettersCustomizer extends AbstractCustomizer
{
	private final String TAG = "IndexLettersCustomizer";
	
	private ISettingsReader<ESetting> mSettings;
	
	public IndexLettersCustomizer(ISettingsReader<ESetting> settings)
	{
		mSettings = settings;
	}
	
	@Override
    public void applyChanges()
	{
		// A target of any other type is rejected too, with the same log message and no change.
		if (mTarget == null || mTarget instanceof IndexLettersView == false)
		{
			Log.e(TAG, "Target should be set prior to this call");
			return;
		}
		
		IndexLettersView il = (IndexLettersView)mTarget;
		
		int textColor = Coloring.decodeColor(mSettings.getStr(ESetting.ColorBrandTint));
		int bg = Coloring.decodeColor(mSettings.getStr(ESetting.ColorBrandDefault));
		
		Rect bounds = new Rect();
		
		// The bounds of the current background are reused, or an empty rect when the view has
		// none.
		Drawable background = Coloring.createBackgroundDrawable(0, bg, this.mTarget.getBackground() != null ? this.mTarget.getBackground().getBounds() : bounds);

		il.setTextColor(textColor);
		il.setBackground(background);
	}

}
