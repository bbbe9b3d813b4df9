package com.lanvino.common.controller.settings.branding;

/**
 * Kind of user of a managed (team) account list; Managed users get IM and presence hidden.
 */
public enum EBriaXUserType {
    None,
    Managed
}
