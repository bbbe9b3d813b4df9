/*
 * Colors a TabLayout from five color settings. The bar gets the auxiliary nav color, unselected
 * tab text gets its contrast color, and selected text and the indicator get the segment-control
 * color. Each tab view gets a new background, and each icon gets a state-based tint. Tab views are
 * reached through the layout's first child, while icons are reached through the Tab objects, so
 * both loops are needed.
 */
package com.lanvino.common.uiframework.branding;

import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.ViewGroup;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;

public class TabLayoutCustomizer extends AbstractCustomizer {

	private static final String TAG = "TabLayoutCustomizer";
	private ISettingsReader<ESetting> mSettings;

	public TabLayoutCustomizer(@NonNull ISettingsReader<ESetting> aSettings)
	{
		mSettings = aSettings;
	}

	@Override
	public void applyChanges()
	{
		if(null == mTarget) {
			Log.e(TAG, "Target should be set prior to this call");
			return;
		}

		final int  navBgColor = Coloring.decodeColor(mSettings.getStr(ESetting.ColorAuxNavBar));
		// The contrast color is derived from the bar background so unselected labels stay readable
		// on it.
		final int  navfgColor = Coloring.getContrastColor(navBgColor);
		final int  iconfilColor  = Coloring.decodeColor(mSettings.getStr(ESetting.ColorFilterIcon));
		final int  selectColor  = Coloring.decodeColor(mSettings.getStr(ESetting.ColorSegControl));
		final int  bgColor    = Coloring.decodeColor(mSettings.getStr(ESetting.ColorBrandDefault));

		TabLayout tabLayout = (TabLayout) mTarget;

		tabLayout.setBackgroundColor(navBgColor);

		tabLayout.setTabTextColors(navfgColor, selectColor);
		tabLayout.setSelectedTabIndicatorColor(selectColor);

		// Relies on the first child of the TabLayout being the strip that holds one view per tab,
		// each cast to ViewGroup.
		ViewGroup slidingTabStrip = (ViewGroup) tabLayout.getChildAt(0);
		for(int i = 0; i< slidingTabStrip.getChildCount(); ++i) {
			ViewGroup tab = (ViewGroup) slidingTabStrip.getChildAt(i);

			// The old background's bounds are passed on so the new drawable keeps its size. rect
			// stays null for a tab that has no background yet.
			Rect rect = null;
			if (null != tab.getBackground()) {
				rect = tab.getBackground().getBounds();
			}
			tab.setBackground(Coloring.createBackgroundDrawable(0, bgColor, rect));
		}

		// ColorStateList picks the first matching state set, and an empty set matches every state,
		// so it must come last. A selected tab's icon gets selectColor, and every other icon gets
		// iconfilColor.
		int[][] states = new int[][] {
				new int[] { android.R.attr.state_selected},
				new int[] {}
		};

		int[] colors = new int[] { selectColor, iconfilColor };
		ColorStateList iconCL = new ColorStateList(states, colors);

		for (int i = 0; i < tabLayout.getTabCount(); i++) {
			TabLayout.Tab tab = tabLayout.getTabAt(i);
			if (tab != null) {
				Drawable icon = tab.getIcon();
				if (icon != null) {
					// wrap may return a different drawable than the tab holds, so the tinted
					// drawable is set back on the tab.
					icon = DrawableCompat.wrap(icon);
					DrawableCompat.setTintList(icon, iconCL);
					tab.setIcon(icon);
				}
			}
		}

	}

}
