/*
 * Replaces a list view's selector with the list_selector ripple, recolored with the background
 * setting.
 */
package com.lanvino.common.uiframework.branding;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.support.annotation.NonNull;
import android.widget.ListView;

import com.lanvino.common.R;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;

/**
 * This customizer colors the selector of list views
 * using the background color setting
 */
public class ListViewCustomizer extends AbstractCustomizer
{
    private final String LOG_TAG = "ListViewCustomizer";
	
	private ISettingsReader<ESetting> mSettings;
	private Context mContext;
	
	public ListViewCustomizer(@NonNull Context context, ISettingsReader<ESetting> settings)
	{
		this.mContext = context;
		this.mSettings = settings;
	}

	@Override
    public void applyChanges()
	{
		if (mTarget == null)
		{
			Log.e(LOG_TAG, "Target should be set prior to this call");
			return;
		}
		
		// A missing background setting gives 0, a transparent ripple.
		int backgroundColor = mBackgroundColor == null ? 0 : Coloring.decodeColor(mSettings.getStr(mBackgroundColor));
				
		Drawable ripple = createListViewRipple(backgroundColor);
		((ListView)mTarget).setSelector(ripple);
	}
	
	private Drawable createListViewRipple(int rgbColor)
	{	
		// The cast requires the list_selector resource to be a ripple drawable; any other drawable
		// type throws ClassCastException here.
		RippleDrawable ripple = (RippleDrawable)mContext.getResources().getDrawable(R.drawable.list_selector, null);

		// ripple can only be colored via API call
		if (ripple != null)
		{
			// valueOf gives the ripple the same color in every state.
			ripple.setColor(ColorStateList.valueOf(rgbColor));
		}
		
		return ripple;
	}	
}
