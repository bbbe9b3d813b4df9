package com.lanvino.common.util.statecharts;

/**
 * A condition on a transition: the transition is taken only when check returns true.
 */
public interface IGuard {
	boolean check(StateChartContext context, Parameter parameter);
}
