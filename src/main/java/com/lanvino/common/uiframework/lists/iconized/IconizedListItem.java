package com.lanvino.common.uiframework.lists.iconized;

import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;

/**
 * One row of an {@link IconizedListAdapter}: a title with an optional icon (0 for none), and a
 * tag the owner uses to tell the rows apart.
 */
public class IconizedListItem {
	@Nullable
	public final Object tag;
	public final String name;
	@DrawableRes
	public final int iconId;
	@Nullable
	public final Object extra;

	public IconizedListItem(String name, @DrawableRes int iconId) {
		this(null, name, iconId, null);
	}

	public IconizedListItem(@Nullable Object tag, String name, @DrawableRes int iconId, @Nullable Object extra) {
		this.tag = tag;
		this.name = name;
		this.iconId = iconId;
		this.extra = extra;
	}
}
