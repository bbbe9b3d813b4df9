package com.lanvino.common.controller;

/**
 * Observer of the main Controller itself (Observables.controller).
 */
public interface IControllerObserver extends IRealCtrlObserver {
}
