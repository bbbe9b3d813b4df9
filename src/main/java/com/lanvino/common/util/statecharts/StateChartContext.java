package com.lanvino.common.util.statecharts;

/**
 * The object a state chart works on, handed to each guard and action. Subclasses hold the data.
 */
public abstract class StateChartContext {
}
