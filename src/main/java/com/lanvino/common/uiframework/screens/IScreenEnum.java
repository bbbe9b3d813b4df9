package com.lanvino.common.uiframework.screens;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Names a screen: its class, the screen that going up leads to, and the set (tab) it belongs to.
 */
public interface IScreenEnum {
	/**
	 * @return the class, or null for a name that marks a step and not a screen
	 */
	@Nullable
	Class<? extends AbstractScreen> getScreenClass();

	@Nullable
	IScreenEnum getParent();

	@NonNull
	IScreenSetEnum getScreenSet();

	/**
	 * The constant's name (every screen name is an enum constant).
	 */
	String name();
}
