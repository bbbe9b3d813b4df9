/*
 * Writes selection, icon and bar colors into the settings, then applies a customizer over a tab
 * strip with one selected and one plain icon. It reads back the tint for each icon's state, the
 * pressed background and the strip's background.
 */
package com.lanvino.common.uiframework.branding;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.customelements.internal.views.tabs.TabsLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Branding of the tab strip: the selection color becomes opaque for the active icon, while the
 * pressed highlight keeps its alpha.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TabsLayoutCustomizerTest {

	private final Context mContext = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		// Destroys the settings the test wrote its colors into.
		Settings.get(mContext).destroy();
	}

	@Test
	public void activeIconIsOpaqueSelectionColorAndHighlightKeepsItsAlpha() {
		Settings settings = Settings.get(mContext);
		// Alpha 0x80 over 123456; the active tint is expected at 0xFF123456 and the pressed
		// highlight at 0x80123456.
		settings.set(ESetting.ColorSelection, "#80123456");
		// A six-digit color, read back as fully opaque 0xFFFF0000 on the unselected icon.
		settings.set(ESetting.ColorTabIcon, "#FF0000");
		settings.set(ESetting.ColorTabBar, "#00FF00");
		TabsLayout tabs = new TabsLayout(mContext);
		ImageView active = new ImageView(mContext);
		ImageView other = new ImageView(mContext);
		tabs.addView(active);
		tabs.addView(other);
		// Selected before the customizer runs; the tint is then resolved for the icon's drawable
		// state.
		active.setSelected(true);

		TabsLayoutCustomizer customizer = new TabsLayoutCustomizer(settings);
		customizer.setTarget(tabs);
		// The target must be set before the changes are applied.
		customizer.applyChanges();

		assertEquals(0xFF123456, active.getImageTintList().getColorForState(active.getDrawableState(), 0));
		assertEquals(0xFFFF0000, other.getImageTintList().getColorForState(other.getDrawableState(), 0));
		// Pressing makes the background's current state the highlight, which getCurrent then
		// returns as a ColorDrawable.
		other.setPressed(true);
		assertEquals(0x80123456, ((ColorDrawable) other.getBackground().getCurrent()).getColor());
		assertEquals(0xFF00FF00, ((ColorDrawable) tabs.getBackground()).getColor());
	}
}
