package com.lanvino.common.controller.settings.branding;

/**
 * Fields of one custom SIP header definition.
 */
public enum ESipHeaderElem {
    Headers,
    Action,
    Methods,
    Name,
    Value
}
