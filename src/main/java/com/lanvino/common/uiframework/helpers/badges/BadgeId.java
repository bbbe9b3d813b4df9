package com.lanvino.common.uiframework.helpers.badges;

/**
 * The tab whose badge changed.
 */
public enum BadgeId {
    CHAT,
    CONTACTS,
    HISTORY,
    SETTINGS,
    PHONE
}
