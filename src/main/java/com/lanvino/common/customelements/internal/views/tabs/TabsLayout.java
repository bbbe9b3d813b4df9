/*
 * Styles each child as it is added, and restyles every child whenever a color setter runs. An
 * icon's tint follows its tab's own selected state. After the children are drawn, dispatchDraw
 * adds the selector line under each visible selected tab. Nothing here marks a tab selected; the
 * children's selected state decides.
 */
package com.lanvino.common.customelements.internal.views.tabs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A row of icon tabs (its child views). The selected tab's icon takes the active color and a
 * selector line is drawn under it; the other icons take the normal color; a pressed tab shows
 * the highlight color behind it.
 */
public class TabsLayout extends LinearLayout {

	private final Paint mSelectorPaint = new Paint();
	private final float mSelectorHeight;
	@ColorInt
	private int mIconColorNormal = Color.GRAY;
	@ColorInt
	private int mIconColorActive = Color.BLACK;
	@ColorInt
	private int mIconHighlight = Color.TRANSPARENT;

	public TabsLayout(Context context) {
		this(context, null);
	}

	public TabsLayout(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setWillNotDraw(false);
		// The selector line is 3 dp tall, fixed at construction; for example, 9 px at a density of
		// 3.
		mSelectorHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
		mSelectorPaint.setColor(Color.BLACK);
	}

	public void setIconColorNormal(@ColorInt int color) {
		mIconColorNormal = color;
		styleTabs();
	}

	public void setIconColorActive(@ColorInt int color) {
		mIconColorActive = color;
		styleTabs();
	}

	/**
	 * Color behind a tab while it is pressed.
	 */
	public void setIconHighlight(@ColorInt int color) {
		mIconHighlight = color;
		styleTabs();
	}

	public void setSelectorLineColor(@ColorInt int color) {
		mSelectorPaint.setColor(color);
		invalidate();
	}

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		// Tabs added from a layout or in code are styled here with the current colors, so the
		// setters only need to restyle children already present.
		styleTab(child);
	}

	private void styleTabs() {
		for (int i = 0; i < getChildCount(); i++) {
			styleTab(getChildAt(i));
		}
		invalidate();
	}

	private void styleTab(View tab) {
		ImageView icon = tab instanceof ImageView ? (ImageView) tab : findIcon(tab);
		if (icon != null) {
			// The first matching state set wins, so the selected set must come before the empty
			// set, which matches any state; a selected tab gets the active color and every other
			// tab the normal one.
			icon.setImageTintList(new ColorStateList(
					new int[][] { { android.R.attr.state_selected }, {} },
					new int[] { mIconColorActive, mIconColorNormal }));
		}
		StateListDrawable background = new StateListDrawable();
		background.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(mIconHighlight));
		// Each restyle replaces the tab's background with a new drawable; only the pressed state
		// has a color, and other states draw nothing.
		tab.setBackground(background);
	}

	@Nullable
	private static ImageView findIcon(View tab) {
		if (tab instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) tab;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (group.getChildAt(i) instanceof ImageView) {
					return (ImageView) group.getChildAt(i);
				}
			}
		}
		return null;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		for (int i = 0; i < getChildCount(); i++) {
			View tab = getChildAt(i);
			if (tab.isSelected() && tab.getVisibility() == VISIBLE) {
				// The line spans the tab's own left and right edges along the layout's bottom,
				// drawn after the children so it covers them.
				canvas.drawRect(tab.getLeft(), getHeight() - mSelectorHeight, tab.getRight(), getHeight(), mSelectorPaint);
			}
		}
	}
}
