package com.lanvino.common.controller.settings.core.storage;

/**
 * Where the values of a settings transaction come from. Values from Default are not stored, so
 * the setting follows its default again; others are stored as they are.
 */
public enum ESettingDataOrigin {
    Default,
    User
}
