package com.lanvino.common.util.statecharts;

/**
 * What an event carries into a state chart's guards and actions. Subclasses add the data.
 */
public class Parameter {
}
