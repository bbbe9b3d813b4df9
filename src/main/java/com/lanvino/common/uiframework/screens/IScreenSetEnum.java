package com.lanvino.common.uiframework.screens;

/**
 * A group of screens shown under one tab (one back stack of the coordinator).
 */
public interface IScreenSetEnum {
}
