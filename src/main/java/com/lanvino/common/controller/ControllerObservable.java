package com.lanvino.common.controller;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Publishes the Controller once it is built; a subscriber that comes later still gets it.
 */
public final class ControllerObservable {

	private static final BehaviorSubject<Controller> sController = BehaviorSubject.create();

	private ControllerObservable() {
	}

	public static Observable<Controller> getObservable() {
		return sController.hide();
	}

	public static void notifyNewValue(Controller controller) {
		sController.onNext(controller);
	}
}
