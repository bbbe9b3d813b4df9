package com.lanvino.common.uiframework.presenters;

/**
 * Marks the enums whose constants a presenter fires to its screen as event types.
 */
public interface IPresenterEventTypeEnum {
}
