package com.lanvino.common.controller;

/**
 * Common super-interface of every controller's observer interface.
 */
public interface IRealCtrlObserver {
}
