/*
 * Describes the two minibar entries of the call screens by their container, selector and icon view
 * ids, their idle and active icon resources, and the settings that colour them. Each constant
 * caches three drawables built by the prepare methods from the current settings. The matching
 * getters throw IllegalStateException until the corresponding prepare call has run, so prepare
 * must come first and must run again to pick up changed colours. Enum constants are single
 * instances, so every caller shares these cached drawables.
 */
package com.lanvino.voip.ui.call.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;

/**
 * A wrapper for handling different states of minibar icons (+containers)
 */
public enum EMinibarIcon {

	/**
	 * Both constants use ColorCallNavBar for the idle and active tints and ColorPhoneSelection for
	 * the selector.
	 */
	PANEL_IM(
			R.id.call_activity_minibar_im_container,
			R.id.call_activity_minibar_im_selection,
			R.id.call_activity_minibar_im_icon,
			R.drawable.ic_conference_chat,
			R.drawable.ic_conference_chat_selected,
			ESetting.ColorCallNavBar,
			ESetting.ColorCallNavBar,
			ESetting.ColorPhoneSelection
	),
	PANEL_PARTICIPANTS(
			R.id.activity_vccs_minibar_part_container,
			R.id.activity_vccs_minibar_part_selection,
			R.id.activity_vccs_minibar_part_icon,
			R.drawable.tab_icon_participants,
			R.drawable.ic_participants_selected,
			ESetting.ColorCallNavBar,
			ESetting.ColorCallNavBar,
			ESetting.ColorPhoneSelection
	);

	/**
	 * The selector colour is forced to alpha 255 and the whole drawable is then drawn at alpha
	 * 150, which is 150/255, about 59 percent opacity.
	 */
	private static final int ALPHA_FULL = 255;
	private static final int ALPHA_REDUCED = 150;

	@IdRes
	private final int mContainerId;

	@IdRes
	private final int mSelectorViewId;

	@IdRes
	private final int mIconViewId;

	@DrawableRes
	private final int mIdleDrawableId;

	@DrawableRes
	private final int mActiveDrawableId;

	@NonNull
	private final ESetting mIdleColor;

	@NonNull
	private final ESetting mActiveColor;

	@NonNull
	private final ESetting mSelectorColor;

	/**
	 * Null until the matching prepare method runs, and replaced on each later call.
	 */
	@Nullable
	private Drawable mIdleDrawable;

	@Nullable
	private Drawable mActiveDrawable;

	@Nullable
	private Drawable mSelectorDrawable;

	EMinibarIcon(@IdRes int viewId, @IdRes int selectorViewId, @IdRes int iconViewId,
	             @DrawableRes int idleDrawableId, @DrawableRes int activeDrawableId,
	             @NonNull ESetting idleColor, @NonNull ESetting activeColor,
	             @NonNull ESetting selectorColor) {
		mContainerId = viewId;
		mSelectorViewId = selectorViewId;
		mIconViewId = iconViewId;
		mIdleDrawableId = idleDrawableId;
		mActiveDrawableId = activeDrawableId;
		mIdleColor = idleColor;
		mActiveColor = activeColor;
		mSelectorColor = selectorColor;
	}

	public void prepareIdleDrawable(@NonNull Context ctx) {
		final Resources res = ctx.getResources();
		final Drawable bareDrawable = res.getDrawable(mIdleDrawableId);
		final int idleColor = Coloring.decodeColor(Controllers.get().settings.getStr(mIdleColor));
		// The contrast of the brand default colour tints the pressed state.
		final int contrastColor = Coloring.getContrastColor(Coloring.decodeColor(Controllers.get().settings.getStr(ESetting.ColorBrandDefault)));

		final Drawable idleDrawable = BriaGraph.INSTANCE.getColoring().colorDrawable(bareDrawable, idleColor);
		final Drawable contrastDrawable = BriaGraph.INSTANCE.getColoring().colorDrawable(bareDrawable, contrastColor);

		// With fadeIn true the result has only two states: contrastDrawable while pressed and
		// idleDrawable otherwise.
		mIdleDrawable = createMultiStateDrawable(idleDrawable, contrastDrawable, contrastDrawable, true);
	}

	public void prepareActiveDrawable(@NonNull Context ctx) {
		final Resources res = ctx.getResources();
		final Drawable bareDrawable = res.getDrawable(mActiveDrawableId);
		final int activeColor = Coloring.decodeColor(Controllers.get().settings.getStr(mActiveColor));
		final int contrastColor = Coloring.getContrastColor(Coloring.decodeColor(Controllers.get().settings.getStr(ESetting.ColorBrandDefault)));

		final Drawable activeColored = BriaGraph.INSTANCE.getColoring().colorDrawable(bareDrawable, activeColor);
		final Drawable contrastColored = BriaGraph.INSTANCE.getColoring().colorDrawable(bareDrawable, contrastColor);

		// Built the same way as the idle drawable, but from the active resource and the active
		// colour setting.
		mActiveDrawable = createMultiStateDrawable(activeColored, contrastColored, contrastColored, true);
	}

	public void prepareSelectorDrawable(@NonNull Context ctx) {
		final Resources res = ctx.getResources();
		final Drawable bareDrawable = res.getDrawable(R.drawable.circle);
		final int selectorColor = Coloring.decodeColor(Controllers.get().settings.getStr(mSelectorColor));
		// Make it fully opaque
		final int fullAlphaColor = Color.argb(ALPHA_FULL, Color.red(selectorColor), Color.green(selectorColor), Color.blue(selectorColor));

		// Uses the shared circle resource rather than a per-constant icon; only the colour differs
		// between constants.
		mSelectorDrawable = BriaGraph.INSTANCE.getColoring().colorDrawable(bareDrawable, fullAlphaColor);
	    // Alpha is applied to the whole drawable after tinting, producing the translucent circle.
	    mSelectorDrawable.setAlpha(ALPHA_REDUCED);
	}

	@IdRes
	public final int getContainerViewId() {
		return mContainerId;
	}

	@IdRes
	public final int getIconViewId() {
		return mIconViewId;
	}

	@IdRes
	public int getSelectorViewId() {
		return mSelectorViewId;
	}

	@NonNull
	public Drawable getIdleDrawable() {
		// Fails immediately instead of handing a null drawable to a view.
		if (mIdleDrawable == null) {
			throw new IllegalStateException("You forgot to call #prepareIdleDrawable()");
		}
		return mIdleDrawable;
	}

	@NonNull
	public Drawable getActiveDrawable() {
		if (mActiveDrawable == null) {
			throw new IllegalStateException("You forgot to call #prepareActiveDrawable()");
		}
		return mActiveDrawable;
	}

	@NonNull
	public Drawable getSelectorDrawable() {
		if (mSelectorDrawable == null) {
			throw new IllegalStateException("You forgot to call #prepareSelectorDrawable()");
		}
		return mSelectorDrawable;
	}

	// Expecting not null parameters!!!
	private static Drawable createMultiStateDrawable(@NonNull Drawable normalStateDrawable, @NonNull Drawable pressedDrawable, @NonNull Drawable selectedDrawable, boolean fadeIn) {
		// A null input makes the result null after logging; a prepare method then stores null, so
		// its getter throws.
		if (normalStateDrawable == null || pressedDrawable == null || selectedDrawable == null) {
			Log.i(EMinibarIcon.class.getSimpleName(), "One of the drawables is null, returning null");
			return null;
		}

		// A StateListDrawable input is replaced by the image it is currently showing, so nested
		// state lists collapse to a single image inside the new list.
		if (normalStateDrawable instanceof StateListDrawable) normalStateDrawable = normalStateDrawable.getCurrent();
		if (pressedDrawable instanceof StateListDrawable) pressedDrawable = pressedDrawable.getCurrent();
		if (selectedDrawable instanceof StateListDrawable) selectedDrawable = selectedDrawable.getCurrent();

		final int[] states = new int[]{ android.R.attr.state_selected };
		final int[] statesPressed = new int[]{ android.R.attr.state_pressed };
		final int[] statesChecked = new int[]{ android.R.attr.state_checked };
		final int[] statesActivated = new int[]{ android.R.attr.state_activated };
		final StateListDrawable resultDrawable = new StateListDrawable();

		// StateListDrawable picks the first matching entry in insertion order, so pressed is added
		// first to win over the others. The empty state set, added last, matches anything and acts
		// as the fallback.
		resultDrawable.addState(statesPressed, pressedDrawable);
		if (!fadeIn) resultDrawable.addState(states, selectedDrawable);
		if (!fadeIn) resultDrawable.addState(statesChecked, selectedDrawable);

		// An enter fade of 0 ms and an exit fade of 200 ms make a new state's image appear at
		// once, while the outgoing image fades over 200 ms.
		if (fadeIn) {
			resultDrawable.addState(new int[] {}, normalStateDrawable);
			resultDrawable.setEnterFadeDuration(0);
			resultDrawable.setExitFadeDuration(200);
		} else {
			// Without fadeIn, selected and checked show selectedDrawable, activated reuses
			// pressedDrawable, and every other state shows the normal image.
			resultDrawable.addState(statesActivated, pressedDrawable);
			resultDrawable.addState(new int[] {}, normalStateDrawable);
		}

		return resultDrawable;
	}
}
