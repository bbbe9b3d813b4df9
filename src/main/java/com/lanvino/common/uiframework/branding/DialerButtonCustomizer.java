/*
 * Colors a dialer button from fixed phone settings: the phone-text color for its content and the
 * phone-selection color as a borderless background. It also offers a static factory for an outline
 * provider that clips a view to a rounded shape centered horizontally.
 */
package com.lanvino.common.uiframework.branding;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Outline;
import android.support.annotation.DimenRes;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.customelements.internal.views.buttons.DialerButton;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;

public class DialerButtonCustomizer extends AbstractCustomizer
{
	private static final String TAG = "DialerButtonCustomizer";
	
	private ISettingsReader<ESetting> mSettings;

	public DialerButtonCustomizer(@NonNull ISettingsReader<ESetting> settings)
	{
		mSettings = settings;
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

		// Only these fixed settings are read; the colors and tag set through the base class
		// setters have no effect on this customizer.
		int textColor = Coloring.decodeColor(mSettings.getStr(ESetting.ColorPhoneText));
		int bgColor = Coloring.decodeColor(mSettings.getStr(ESetting.ColorPhoneSelection));
		
		DialerButton dialerButton = (DialerButton)mTarget;
		dialerButton.setContentColor(textColor);
		// A border color of 0 is passed, so the new background has only the fill color.
		dialerButton.setBackground(Coloring.createBackgroundDrawable(0, bgColor));
	}

	/**
	 * This helper method creates outline provider 
	 * that creates rounded-rectangular outline
	 * @param context context to get resources from
	 * @param paddingDimension dimension resource for the distance between border and outline, or -1 for none
	 * @return outline provider
	 */
	public static ViewOutlineProvider createOutlineProvider(@NonNull final Context context, @DimenRes final int paddingDimension)
	{
		return new ViewOutlineProvider()
		{
			@Override
			public void getOutline(View view, Outline outline)
			{
				// The padding resource is resolved again on every getOutline call, so a changed
				// resource takes effect the next time the outline is computed.
				int indent = paddingDimension ==  -1 ? 0 : context.getResources().getDimensionPixelSize(paddingDimension);
				int viewHeight = view.getHeight();
				// For a width of 200, a height of 100 and an indent of 10, the outline is left 60,
				// top 10, right 140, bottom 90, radius 40. That gives an 80 by 80 square with a
				// radius of half its side, which is a circle centered on the view.
				outline.setRoundRect(
						Math.round(view.getWidth() / 2f) - Math.round(viewHeight / 2f) + indent, indent,
						Math.round(view.getWidth() / 2f) + Math.round(viewHeight / 2f) - indent, viewHeight - indent,
						Math.round(view.getHeight() / 2f) - indent);
				// Clipping is turned on inside getOutline, so the view's content is cut to the
				// outline once the provider has been queried.
				view.setClipToOutline(true);
			}
		};
	}
}
