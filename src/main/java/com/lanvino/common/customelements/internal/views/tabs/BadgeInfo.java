package com.lanvino.common.customelements.internal.views.tabs;

import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;

/**
 * What a tab or list row shows as its badge: a short text, an icon, or both.
 */
public class BadgeInfo {
	@Nullable
	public final String text;
	@Nullable
	public final Drawable icon;

	public BadgeInfo(@Nullable String text) {
		this(text, null);
	}

	public BadgeInfo(@Nullable String text, @Nullable Drawable icon) {
		this.text = text;
		this.icon = icon;
	}
}
