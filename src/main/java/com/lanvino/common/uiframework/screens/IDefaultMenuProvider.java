package com.lanvino.common.uiframework.screens;

import android.support.annotation.MenuRes;

/**
 * Gives the menu that the hosting activity offers when a screen has none of its own.
 */
public interface IDefaultMenuProvider {
    @MenuRes
    int getMenuId();
}
