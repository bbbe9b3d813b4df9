package com.lanvino.common.util.statecharts;

/**
 * Something that happens to a state chart. A transition fires when its event equals the event
 * that happened; by default two events are equal when they are of the same class.
 */
public class Event {

	public boolean equals(Event e, StateChartContext context, Parameter parameter) {
		return e != null && e.getClass() == getClass();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
