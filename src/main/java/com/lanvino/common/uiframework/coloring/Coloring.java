package com.lanvino.common.uiframework.coloring;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;

import com.lanvino.common.util.Log;

/**
 * Turns the branding colours of the settings into colours, tinted drawables and state lists.
 * Pressed and selected states show the "pressed" colour; every other state the normal one.
 */
public class Coloring {
	private static final String TAG = "Coloring";
	private static final int[] PRESSED = {android.R.attr.state_pressed};
	private static final int[] SELECTED = {android.R.attr.state_selected};
	private static final int[] OTHER = {};

	private final Context mContext;

	public Coloring(@NonNull Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * Decodes a colour setting: "#RRGGBB" or "#AARRGGBB", with or without the '#'. An empty or
	 * malformed value gives transparent.
	 */
	@ColorInt
	public static int decodeColor(@Nullable String encodedColor) {
		if (TextUtils.isEmpty(encodedColor)) {
			return Color.TRANSPARENT;
		}
		String hex = encodedColor.trim();
		if (hex.startsWith("#")) {
			hex = hex.substring(1);
		}
		try {
			long value = Long.parseLong(hex, 16);
			if (hex.length() == 6) {
				return (int) (0xFF000000L | value);
			}
			if (hex.length() == 8) {
				return (int) value;
			}
		} catch (NumberFormatException e) {
			// Reported below
		}
		Log.w(TAG, "Cannot decode color: " + encodedColor);
		return Color.TRANSPARENT;
	}

	/**
	 * Black on light colours and white on dark ones (by perceived brightness).
	 */
	@ColorInt
	public static int getContrastColor(@ColorInt int color) {
		double brightness = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
		return brightness > 160 ? Color.BLACK : Color.WHITE;
	}

	/**
	 * Moves each channel a fifth of the way to white, keeping the alpha.
	 */
	@ColorInt
	public static int lightenColor(@ColorInt int color) {
		return Color.argb(Color.alpha(color), lighten(Color.red(color)), lighten(Color.green(color)),
				lighten(Color.blue(color)));
	}

	private static int lighten(int channel) {
		return channel + (255 - channel) / 5;
	}

	public static Drawable createBackgroundDrawable(@ColorInt int normalColor, @ColorInt int pressedColor) {
		return createBackgroundDrawable(normalColor, pressedColor, null);
	}

	/**
	 * @param bounds bounds for the new drawable, e.g. those of the background it replaces
	 */
	public static Drawable createBackgroundDrawable(@ColorInt int normalColor, @ColorInt int pressedColor, @Nullable Rect bounds) {
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(PRESSED, new ColorDrawable(pressedColor));
		drawable.addState(SELECTED, new ColorDrawable(pressedColor));
		drawable.addState(OTHER, new ColorDrawable(normalColor));
		if (bounds != null) {
			drawable.setBounds(bounds);
		}
		return drawable;
	}

	/**
	 * The normal colour, and in the pressed states the contrast of the pressed background.
	 */
	public static ColorStateList createContrastStateColors(@ColorInt int normalColor, @ColorInt int pressedBackgroundColor) {
		int pressed = getContrastColor(pressedBackgroundColor);
		return new ColorStateList(new int[][]{PRESSED, SELECTED, OTHER}, new int[]{pressed, pressed, normalColor});
	}

	/**
	 * Tints a wrapped copy of the drawable with the state list.
	 */
	public static Drawable colorDrawableWrap(@NonNull Drawable drawable, @NonNull ColorStateList colors) {
		Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
		DrawableCompat.setTintList(wrapped, colors);
		return wrapped;
	}

	/**
	 * Paints the drawable in one colour; the drawable is mutated, so other users of its resource
	 * keep theirs.
	 */
	public Drawable colorDrawable(@NonNull Drawable drawable, @ColorInt int color) {
		Drawable colored = drawable.mutate();
		colored.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		return colored;
	}

	/**
	 * The drawable in the normal colour, and in the pressed states in the contrast of the pressed
	 * background; none for no drawable (a menu item without an icon).
	 */
	@Nullable
	public Drawable createContrastStateDrawable(@ColorInt int normalColor, @ColorInt int pressedBackgroundColor, @Nullable Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		int pressed = getContrastColor(pressedBackgroundColor);
		StateListDrawable states = new StateListDrawable();
		states.addState(PRESSED, colorDrawable(copy(drawable), pressed));
		states.addState(SELECTED, colorDrawable(copy(drawable), pressed));
		states.addState(OTHER, colorDrawable(copy(drawable), normalColor));
		return states;
	}

	private Drawable copy(@NonNull Drawable drawable) {
		Drawable.ConstantState state = drawable.getConstantState();
		return state != null ? state.newDrawable(mContext.getResources()) : drawable;
	}
}
