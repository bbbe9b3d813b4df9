package com.lanvino.common.util.statecharts;

/**
 * Work done on entering or leaving a state, or on a transition.
 */
public interface IAction {
	void execute(StateChartContext context, Parameter parameter);
}
