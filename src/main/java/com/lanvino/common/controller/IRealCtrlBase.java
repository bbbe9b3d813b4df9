package com.lanvino.common.controller;

import com.lanvino.common.util.IObservable;

/**
 * What a controller offers to the rest of the app: its actions (E) and the observable where its
 * observers (O) register.
 */
public interface IRealCtrlBase<O, E> {
	E getEvents();

	IObservable<O> getObservable();
}
