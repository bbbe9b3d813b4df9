/*
 * Pairs an event type with an optional untyped payload that receivers must cast themselves.
 */
package com.lanvino.common.uiframework.presenters

data class PresenterEvent(val type: IPresenterEventTypeEnum, val data: Any?)
